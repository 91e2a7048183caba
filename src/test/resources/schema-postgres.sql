DROP TABLE IF EXISTS article, tag;
CREATE TABLE article (id BIGSERIAL PRIMARY KEY, title VARCHAR(100), status VARCHAR(20) DEFAULT 'UNPUBLISHED',
    note VARCHAR(100) DEFAULT 'none', tenant_id BIGINT, creation_date TIMESTAMP, created_by BIGINT,
    last_update_date TIMESTAMP, last_updated_by BIGINT, object_version_number BIGINT);
CREATE TABLE tag (id VARCHAR(32) PRIMARY KEY, name VARCHAR(50));
