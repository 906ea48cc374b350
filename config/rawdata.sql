CREATE TABLE IF NOT EXISTS DataSource (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  modified DATE,
  linecount BIGINT
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS DataRecord (
  id VARCHAR(200) NOT NULL,
  source VARCHAR(100) NOT NULL,
  firstLineNumber BIGINT,
  lastLineNumber BIGINT,
  integratedTo TEXT,
  PRIMARY KEY (id, source),
  INDEX (source)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS Statement (
  name VARCHAR(255) NOT NULL,
  value VARCHAR(255),
  record VARCHAR(200) NOT NULL,
  source VARCHAR(100) NOT NULL,
  FOREIGN KEY (record, source) REFERENCES DataRecord(id, source) ON DELETE CASCADE
) ENGINE=InnoDB;
