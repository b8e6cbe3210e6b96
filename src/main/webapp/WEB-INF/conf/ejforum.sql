-- Schema of the forum for MariaDB, with the default user groups.
-- mariadb -uroot -e "CREATE DATABASE ejforum CHARACTER SET utf8mb4"; mariadb -uroot ejforum < ejforum.sql

CREATE TABLE ejf_group (
  groupID CHAR(1) NOT NULL PRIMARY KEY,
  groupName VARCHAR(40) NOT NULL,
  groupType CHAR(1) NOT NULL DEFAULT 'M',
  minCredits INT NOT NULL DEFAULT 0,
  maxCredits INT NOT NULL DEFAULT 0,
  rights VARCHAR(60) NOT NULL DEFAULT ''
);

CREATE TABLE ejf_user (
  userID VARCHAR(40) NOT NULL PRIMARY KEY,
  pwd VARCHAR(64) NOT NULL,
  nickname VARCHAR(40),
  email VARCHAR(100),
  groupID CHAR(1),
  credits INT NOT NULL DEFAULT 0,
  posts INT NOT NULL DEFAULT 0,
  avatar VARCHAR(255),
  brief VARCHAR(255),
  state CHAR(1) NOT NULL DEFAULT 'N',
  lastVisited DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE ejf_section (
  sectionID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  sectionName VARCHAR(100) NOT NULL,
  moderator VARCHAR(255),
  seqno INT NOT NULL DEFAULT 1,
  cols INT NOT NULL DEFAULT 1,
  logo VARCHAR(255),
  filter VARCHAR(40),
  caton CHAR(1) NOT NULL DEFAULT 'T',
  ruleon CHAR(1) NOT NULL DEFAULT 'T',
  showHotlinks VARCHAR(20),
  hotlinkRows INT NOT NULL DEFAULT 8,
  isOnBoard CHAR(1) NOT NULL DEFAULT 'F',
  imageMode CHAR(1) NOT NULL DEFAULT 'P',
  imageFile VARCHAR(255),
  imageLink VARCHAR(255),
  imageTitle VARCHAR(255),
  headAdCode TEXT,
  footAdCode TEXT
);

CREATE TABLE ejf_board (
  boardID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  sectionID INT NOT NULL,
  boardName VARCHAR(100) NOT NULL,
  highColor VARCHAR(20),
  seqno INT NOT NULL DEFAULT 1,
  brief VARCHAR(255),
  iconFile VARCHAR(255),
  keywords VARCHAR(255),
  moderator VARCHAR(255),
  viewStyle VARCHAR(20),
  sortField VARCHAR(40),
  isImageOK CHAR(1) NOT NULL DEFAULT 'T',
  isMediaOK CHAR(1) NOT NULL DEFAULT 'F',
  isGuestPostOK CHAR(1) NOT NULL DEFAULT 'F',
  allowGroups VARCHAR(40),
  acl VARCHAR(255),
  ruleCode TEXT,
  headAdCode TEXT,
  footAdCode TEXT,
  topicAdCode TEXT,
  members TEXT,
  state CHAR(1) NOT NULL DEFAULT 'N',
  isCatOK CHAR(1) NOT NULL DEFAULT 'F',
  scoreType CHAR(1) NOT NULL DEFAULT 'N',
  listType VARCHAR(20),
  cats TEXT
);

CREATE TABLE ejf_topic (
  topicID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  sectionID INT NOT NULL,
  boardID INT NOT NULL,
  catID INT NOT NULL DEFAULT 0,
  userID VARCHAR(40) NOT NULL DEFAULT '',
  nickname VARCHAR(40),
  remoteIP VARCHAR(40),
  title VARCHAR(255) NOT NULL,
  content MEDIUMTEXT,
  reward INT NOT NULL DEFAULT 0,
  specType CHAR(1) NOT NULL DEFAULT 'N',
  isReplyNotice CHAR(1) NOT NULL DEFAULT 'F',
  isHidePost CHAR(1) NOT NULL DEFAULT 'F',
  attaches INT NOT NULL DEFAULT 0,
  attachIcon VARCHAR(10),
  topScope CHAR(1) NOT NULL DEFAULT 'N',
  topExpireDate DATETIME,
  highColor VARCHAR(20),
  highExpireDate DATETIME,
  isDigest CHAR(1) NOT NULL DEFAULT 'F',
  isSolved CHAR(1) NOT NULL DEFAULT 'F',
  state CHAR(1) NOT NULL DEFAULT 'N',
  visits INT NOT NULL DEFAULT 0,
  replies INT NOT NULL DEFAULT 0,
  diggups INT NOT NULL DEFAULT 0,
  diggdns INT NOT NULL DEFAULT 0,
  lastPostUser VARCHAR(40),
  lastNickname VARCHAR(40),
  lastPostTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updateUser VARCHAR(40),
  updateTime DATETIME,
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  INDEX (boardID),
  INDEX (userID)
);

CREATE TABLE ejf_reply (
  replyID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  topicID INT NOT NULL,
  userID VARCHAR(40) NOT NULL DEFAULT '',
  nickname VARCHAR(40),
  remoteIP VARCHAR(40),
  title VARCHAR(255),
  content MEDIUMTEXT,
  isHidePost CHAR(1) NOT NULL DEFAULT 'F',
  attaches INT NOT NULL DEFAULT 0,
  state CHAR(1) NOT NULL DEFAULT 'N',
  updateUser VARCHAR(40),
  updateTime DATETIME,
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  INDEX (topicID)
);

CREATE TABLE ejf_attach (
  attachID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  topicID INT NOT NULL,
  replyID INT NOT NULL DEFAULT 0,
  userID VARCHAR(40),
  filename VARCHAR(255),
  localname VARCHAR(255),
  filesize BIGINT NOT NULL DEFAULT 0,
  credits INT NOT NULL DEFAULT 0,
  title VARCHAR(255),
  state CHAR(1) NOT NULL DEFAULT 'N',
  downloads INT NOT NULL DEFAULT 0,
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  INDEX (topicID)
);

CREATE TABLE ejf_vote (
  voteID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  topicID INT NOT NULL,
  seqno INT NOT NULL,
  optionText VARCHAR(255) NOT NULL,
  votes INT NOT NULL DEFAULT 0,
  INDEX (topicID)
);

CREATE TABLE ejf_short_msg (
  msgID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userID VARCHAR(40) NOT NULL,
  fromUser VARCHAR(40) NOT NULL,
  title VARCHAR(255),
  message TEXT,
  isRead CHAR(1) NOT NULL DEFAULT 'F',
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  INDEX (userID)
);

CREATE TABLE ejf_action_log (
  logID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  logType CHAR(1) NOT NULL,
  userID VARCHAR(40),
  remoteIP VARCHAR(40),
  boardID INT NOT NULL DEFAULT 0,
  boardName VARCHAR(100),
  topicID VARCHAR(20),
  replyID VARCHAR(20),
  title VARCHAR(255),
  action VARCHAR(100),
  remark TEXT,
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE ejf_trash (
  trashID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  boardID INT NOT NULL,
  boardName VARCHAR(100),
  topicID INT NOT NULL,
  replyID INT NOT NULL DEFAULT 0,
  title VARCHAR(255),
  userID VARCHAR(40),
  operator VARCHAR(40),
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE ejf_tag (
  tagname VARCHAR(40) NOT NULL PRIMARY KEY,
  queryCount INT NOT NULL DEFAULT 1,
  recordCount INT NOT NULL DEFAULT 0
);

CREATE TABLE ejf_bookmark (
  markID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userID VARCHAR(40) NOT NULL,
  url VARCHAR(255),
  title VARCHAR(255),
  boardName VARCHAR(100),
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  INDEX (userID)
);

CREATE TABLE ejf_feed_stat (
  feedID VARCHAR(20) NOT NULL PRIMARY KEY,
  visits INT NOT NULL DEFAULT 0
);

CREATE TABLE ejf_deposit (
  depositID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  credits INT NOT NULL,
  userID VARCHAR(40) NOT NULL,
  createTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- System groups (type 'S'), then member groups chosen by credits in [minCredits, maxCredits)
INSERT INTO ejf_group (groupID, groupName, groupType, minCredits, maxCredits, rights) VALUES
  ('A', '管理员', 'S', 0, 0, 'ABCDEFGHIJKLMNOPQRSTUVWXY'),
  ('S', '超级版主', 'S', 0, 0, 'ABCDEFGHIJKLMNOTVWXY'),
  ('M', '版主', 'S', 0, 0, 'ABCDEFGHIJKLMNOTWXY'),
  ('G', '游客', 'S', 0, 0, 'ABCDJ'),
  ('1', '新手上路', 'M', -999999999, 100, 'ABCDEFGHJKWX'),
  ('2', '注册会员', 'M', 100, 1000, 'ABCDEFGHJKWX'),
  ('3', '高级会员', 'M', 1000, 999999999, 'ABCDEFGHJKWXY');
