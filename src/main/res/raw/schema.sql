CREATE TABLE registrant (id TEXT PRIMARY KEY, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, reg_roles TEXT);

-- ask a question
CREATE TABLE speakers (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT, allowQandA TEXT);
CREATE TABLE speaker_session (speakerid TEXT, sessionid TEXT);
