CREATE TABLE registrant (id TEXT PRIMARY KEY, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, reg_roles TEXT);

-- session detail (speakers also ask a question)
CREATE TABLE sessions (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, date TEXT, starttime TEXT, endtime TEXT, startdate TEXT, enddate TEXT, isfull TEXT DEFAULT '0', isclosed TEXT DEFAULT '0', registrationrequired TEXT DEFAULT '0', meeting TEXT DEFAULT '0', location TEXT, locationname TEXT, xpos TEXT, ypos TEXT, mapid TEXT, url TEXT, description TEXT, imageurl TEXT, allowQandA TEXT, allowSessionRating TEXT, allowsessionreview TEXT, allowAddToConfbag TEXT, maximumcapacity TEXT, enablesessionchat TEXT, sessionChatConversationId TEXT, pubnubchannelid TEXT, sessiongroupid TEXT, parentid TEXT, exported_calendar_id TEXT);
CREATE TABLE premium (tableId TEXT, tablename TEXT, extraline TEXT);
CREATE TABLE persprog (sessionid TEXT, attendeeid TEXT, meetingstatus TEXT);
CREATE TABLE attendees (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT);
CREATE TABLE speakers (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, allowQandA TEXT, registrantid TEXT);
CREATE TABLE speaker_session (speakerid TEXT, sessionid TEXT);
CREATE TABLE questionsettings (eventid TEXT, allowanonymous TEXT, displayquestions TEXT);
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, moduletypeid TEXT, title TEXT, displaytype TEXT, mobileurl TEXT);
CREATE TABLE conversation (id TEXT PRIMARY KEY, pubnubchannelid TEXT, eventid TEXT, name TEXT, is_session_conversation TEXT, unreadcount TEXT DEFAULT '0');
CREATE TABLE ratingsnreviewssettings (eventid TEXT, showratings TEXT, allowsessionratings TEXT, allowsessionreviews TEXT, showreviews TEXT, anonymous TEXT, sessionmoderation TEXT);
CREATE TABLE messagingsettings (eventid TEXT, enablechat TEXT);
CREATE TABLE metavalues (type TEXT, parentType TEXT, parentId TEXT, value TEXT);
CREATE TABLE confbag (itemtable TEXT, tableid TEXT, documentlink TEXT);
CREATE TABLE linkedobject (originitemid TEXT, destinationitemid TEXT, destinationtype TEXT, title TEXT);
CREATE TABLE forms (id TEXT PRIMARY KEY, title TEXT, isactive TEXT, isdeleted TEXT);
CREATE TABLE sessiontracks (sessionid TEXT, trackid TEXT);
CREATE TABLE tracks (id TEXT PRIMARY KEY, color TEXT);
CREATE TABLE myagenda (id INTEGER PRIMARY KEY AUTOINCREMENT, sessionid TEXT, eventid TEXT, registrantid TEXT);
CREATE TABLE votingpolls (id TEXT PRIMARY KEY, eventid TEXT, sessionid TEXT, visible TEXT, question TEXT, options TEXT, voted TEXT);
CREATE TABLE myconfbag (itemtable TEXT, tableid TEXT, eventid TEXT, launcherid TEXT);
CREATE TABLE synctimes (tablename TEXT PRIMARY KEY, changed TEXT);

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
