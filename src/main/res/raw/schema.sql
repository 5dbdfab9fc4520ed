CREATE TABLE registrant (id TEXT PRIMARY KEY, firstname TEXT, name TEXT, company TEXT, imageurl TEXT, reg_roles TEXT);
