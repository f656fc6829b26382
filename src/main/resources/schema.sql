-- Tables that ca.aldevan.ldap.sql fills from the directory. Each _tmp_ table stages what one
-- download brings; its columns all stand in its table too, which adds the counts.

CREATE TABLE IF NOT EXISTS u (
  objectGUID BINARY(16) NOT NULL,
  dn VARCHAR(400),
  cn VARCHAR(255),
  name VARCHAR(255),
  domain VARCHAR(255),
  uSNChanged BIGINT,
  finalObjectClass VARCHAR(64),
  enabled VARCHAR(8),
  description VARCHAR(1024),
  nameHints VARCHAR(1024),
  phoneHints VARCHAR(255),
  displayName VARCHAR(255),
  title VARCHAR(255),
  division VARCHAR(255),
  department VARCHAR(255),
  company VARCHAR(255),
  physicalDeliveryOfficeName VARCHAR(255),
  employeeType VARCHAR(64),
  telephoneNumber VARCHAR(64),
  mobile VARCHAR(64),
  mail VARCHAR(255),
  givenName VARCHAR(255),
  sn VARCHAR(255),
  sAMAccountName VARCHAR(255),
  memberOfCount INT,
  memberOfCountFlat INT,
  PRIMARY KEY (objectGUID)
);

CREATE TABLE IF NOT EXISTS _tmp_u (
  objectGUID BINARY(16) NOT NULL,
  dn VARCHAR(400),
  cn VARCHAR(255),
  name VARCHAR(255),
  domain VARCHAR(255),
  uSNChanged BIGINT,
  finalObjectClass VARCHAR(64),
  enabled VARCHAR(8),
  description VARCHAR(1024),
  nameHints VARCHAR(1024),
  phoneHints VARCHAR(255),
  displayName VARCHAR(255),
  title VARCHAR(255),
  division VARCHAR(255),
  department VARCHAR(255),
  company VARCHAR(255),
  physicalDeliveryOfficeName VARCHAR(255),
  employeeType VARCHAR(64),
  telephoneNumber VARCHAR(64),
  mobile VARCHAR(64),
  mail VARCHAR(255),
  givenName VARCHAR(255),
  sn VARCHAR(255),
  sAMAccountName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS g (
  objectGUID BINARY(16) NOT NULL,
  dn VARCHAR(400),
  cn VARCHAR(255),
  name VARCHAR(255),
  domain VARCHAR(255),
  uSNChanged BIGINT,
  finalObjectClass VARCHAR(64),
  enabled VARCHAR(8),
  description VARCHAR(1024),
  nameHints VARCHAR(1024),
  phoneHints VARCHAR(255),
  displayName VARCHAR(255),
  managedBy VARCHAR(400),
  company VARCHAR(255),
  department VARCHAR(255),
  division VARCHAR(255),
  physicalDeliveryOfficeName VARCHAR(255),
  mail VARCHAR(255),
  sAMAccountName VARCHAR(255),
  memberCount INT,
  memberCountFlat INT,
  PRIMARY KEY (objectGUID)
);

CREATE TABLE IF NOT EXISTS _tmp_g (
  objectGUID BINARY(16) NOT NULL,
  dn VARCHAR(400),
  cn VARCHAR(255),
  name VARCHAR(255),
  domain VARCHAR(255),
  uSNChanged BIGINT,
  finalObjectClass VARCHAR(64),
  enabled VARCHAR(8),
  description VARCHAR(1024),
  nameHints VARCHAR(1024),
  phoneHints VARCHAR(255),
  displayName VARCHAR(255),
  managedBy VARCHAR(400),
  company VARCHAR(255),
  department VARCHAR(255),
  division VARCHAR(255),
  physicalDeliveryOfficeName VARCHAR(255),
  mail VARCHAR(255),
  sAMAccountName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS h (
  objectGUID BINARY(16) NOT NULL,
  dn VARCHAR(400),
  cn VARCHAR(255),
  name VARCHAR(255),
  domain VARCHAR(255),
  uSNChanged BIGINT,
  finalObjectClass VARCHAR(64),
  enabled VARCHAR(8),
  description VARCHAR(1024),
  nameHints VARCHAR(1024),
  phoneHints VARCHAR(255),
  operatingSystem VARCHAR(255),
  dNSHostName VARCHAR(255),
  isPrinter INT,
  isWorkstation INT,
  memberOfCount INT,
  memberOfCountFlat INT,
  PRIMARY KEY (objectGUID)
);

CREATE TABLE IF NOT EXISTS _tmp_h (
  objectGUID BINARY(16) NOT NULL,
  dn VARCHAR(400),
  cn VARCHAR(255),
  name VARCHAR(255),
  domain VARCHAR(255),
  uSNChanged BIGINT,
  finalObjectClass VARCHAR(64),
  enabled VARCHAR(8),
  description VARCHAR(1024),
  nameHints VARCHAR(1024),
  phoneHints VARCHAR(255),
  operatingSystem VARCHAR(255),
  dNSHostName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS _tmp_p (
  objectGUID BINARY(16) NOT NULL,
  dn VARCHAR(400),
  cn VARCHAR(255),
  name VARCHAR(255),
  domain VARCHAR(255),
  uSNChanged BIGINT,
  finalObjectClass VARCHAR(64),
  enabled VARCHAR(8),
  description VARCHAR(1024),
  nameHints VARCHAR(1024),
  phoneHints VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS u2g (u BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS _tmp_u2g (u BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS h2g (h BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS _tmp_h2g (h BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS g2g (parent BINARY(16) NOT NULL, child BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS _tmp_g2g (parent BINARY(16) NOT NULL, child BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS u2g_flat (u BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS _tmp_u2g_flat (u BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS h2g_flat (h BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
CREATE TABLE IF NOT EXISTS _tmp_h2g_flat (h BINARY(16) NOT NULL, g BINARY(16) NOT NULL);
