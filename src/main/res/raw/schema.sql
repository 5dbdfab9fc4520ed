CREATE TABLE registrant (id TEXT PRIMARY KEY, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, reg_roles TEXT);

-- session detail: the tables its helpers (agenda, registration, chat, polls, links, bag) read and write
CREATE TABLE sessions (id TEXT PRIMARY KEY, eventid TEXT, parentid TEXT, name TEXT, date TEXT, starttime TEXT, endtime TEXT, startdate TEXT, enddate TEXT, isfull TEXT, isclosed TEXT, registrationrequired TEXT, maximumcapacity TEXT, meeting TEXT, location TEXT, locationname TEXT, xpos TEXT, mapid TEXT, url TEXT, description TEXT, imageurl TEXT, allowQandA TEXT, allowSessionRating TEXT, allowsessionreview TEXT, allowAddToConfbag TEXT, enablesessionchat TEXT, sessionChatConversationId TEXT, pubnubchannelid TEXT, sessiongroupid TEXT, exported_calendar_id TEXT);
CREATE TABLE myagenda (id INTEGER PRIMARY KEY, sessionid TEXT, eventid TEXT, registrantid TEXT);
CREATE TABLE premium (tableId TEXT, tablename TEXT, extraline TEXT);
CREATE TABLE speakers (id TEXT PRIMARY KEY, registrantid TEXT, firstname TEXT, name TEXT);
CREATE TABLE speaker_session (speakerid TEXT, sessionid TEXT);
CREATE TABLE tracks (id TEXT PRIMARY KEY, color TEXT);
CREATE TABLE sessiontracks (trackid TEXT, sessionid TEXT);
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, moduletypeid TEXT, title TEXT, displaytype TEXT, mobileurl TEXT);
CREATE TABLE persprog (sessionid TEXT, attendeeid TEXT, meetingstatus TEXT);
CREATE TABLE conversation (id TEXT PRIMARY KEY, pubnubchannelid TEXT, eventid TEXT, name TEXT, is_session_conversation TEXT, unreadcount TEXT);
CREATE TABLE votingpolls (id TEXT PRIMARY KEY, eventid TEXT, sessionid TEXT, visible TEXT, question TEXT, options TEXT, voted TEXT);
CREATE TABLE linkedobject (originitemid TEXT, destinationitemid TEXT, destinationtype TEXT, title TEXT);
CREATE TABLE myconfbag (itemtable TEXT, tableid TEXT, eventid TEXT, launcherid TEXT);
CREATE TABLE synctimes (tablename TEXT PRIMARY KEY, changed TEXT);
