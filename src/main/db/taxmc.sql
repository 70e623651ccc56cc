-- The app's database, shipped as src/main/res/raw/taxmc.db (R.raw.taxmc):
--   sqlite3 src/main/res/raw/taxmc.db < src/main/db/taxmc.sql
CREATE TABLE channel (parentID TEXT, isShow TEXT, channelID TEXT, url TEXT, channel TEXT, icon TEXT, hasChild TEXT, burl TEXT);
CREATE TABLE channelChild (parentID TEXT, isShow TEXT, channelID TEXT, url TEXT, channel TEXT, burl TEXT);
CREATE TABLE favorite (title TEXT, url TEXT, type TEXT, source TEXT, date TEXT DEFAULT (datetime('now', 'localtime')));
CREATE TABLE taxpayer (NSRSBH TEXT, NSRMC TEXT, DJZCLX TEXT, SWJGDM TEXT, PASS TEXT, ONLINE INTEGER);
CREATE TABLE OfMessage (userName TEXT, title TEXT, context TEXT, MSG_type TEXT, date TEXT DEFAULT (datetime('now', 'localtime')), url TEXT);

INSERT INTO channel VALUES ('0', '1', '1001', '1001', '办税指南', 'ch_bszn', '1', 'fpgl.html');
INSERT INTO channel VALUES ('0', '1', '1002', '1002', '税收政策', 'ch_sszc', '1', 'fpgl.html');
INSERT INTO channel VALUES ('0', '1', '1003', '1003', '通知公告', 'ch_tzgg', '0', 'fpgl.html');

INSERT INTO channelChild VALUES ('1001', '1', '1101', '1101', '申报纳税', 'fpgl.html');
INSERT INTO channelChild VALUES ('1001', '1', '1102', '1102', '发票管理', 'fpgl.html');
INSERT INTO channelChild VALUES ('1001', '1', '1103', '1103', '税务登记', 'fpgl.html');
INSERT INTO channelChild VALUES ('1002', '1', '1201', '1201', '增值税', 'fpgl.html');
INSERT INTO channelChild VALUES ('1002', '1', '1202', '1202', '企业所得税', 'fpgl.html');
