CREATE TABLE registrant (id TEXT PRIMARY KEY, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, reg_roles TEXT);

-- ask a question
CREATE TABLE speakers (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, allowQandA TEXT);
CREATE TABLE speaker_session (speakerid TEXT, sessionid TEXT);

-- floor plan: maps (a map with a parentId lies on that map at x, y), their zoom-level images
-- (zoomlevel in percent), exhibitors placed on maps, exhibitor categories (groups) and the indoor
-- routing graph (points in map units, paths joining two points, both ways)
CREATE TABLE map (id TEXT PRIMARY KEY, eventid TEXT, parentId TEXT, title TEXT, imageurl TEXT, width TEXT, height TEXT, x TEXT, y TEXT);
CREATE TABLE mapv2 (mapid TEXT, zoomlevel TEXT, imageurl TEXT);
CREATE TABLE exhibitors (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, mapid TEXT, x1 TEXT, y1 TEXT);
CREATE TABLE groups (id TEXT PRIMARY KEY, eventid TEXT, parentid TEXT, name TEXT);
CREATE TABLE groupitems (groupid TEXT, itemtable TEXT, itemid TEXT);
CREATE TABLE indoor_routing_points (id TEXT PRIMARY KEY, eventid TEXT, mapid TEXT, x TEXT, y TEXT);
CREATE TABLE indoor_routing_paths (eventid TEXT, startpointid TEXT, endpointid TEXT);
CREATE TABLE ad (id TEXT PRIMARY KEY, eventid TEXT);
