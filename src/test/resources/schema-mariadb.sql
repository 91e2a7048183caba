DROP TABLE IF EXISTS article, article_publish, article_tl, article_publish_tl, paragraph, paragraph_publish, tag;
CREATE TABLE article (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(100), status VARCHAR(20) DEFAULT 'UNPUBLISHED',
    note VARCHAR(100) DEFAULT 'none', tenant_id BIGINT, creation_date DATETIME, created_by BIGINT,
    last_update_date DATETIME, last_updated_by BIGINT, object_version_number BIGINT);
CREATE TABLE article_publish (id BIGINT PRIMARY KEY, title VARCHAR(100), tenant_id BIGINT, creation_date DATETIME,
    created_by BIGINT, last_update_date DATETIME, last_updated_by BIGINT, object_version_number BIGINT);
CREATE TABLE article_tl (id BIGINT, lang VARCHAR(10), title VARCHAR(100), PRIMARY KEY (id, lang));
CREATE TABLE article_publish_tl (id BIGINT, lang VARCHAR(10), title VARCHAR(100), PRIMARY KEY (id, lang));
CREATE TABLE paragraph (id BIGINT AUTO_INCREMENT PRIMARY KEY, article_id BIGINT, content VARCHAR(100), tenant_id BIGINT);
CREATE TABLE paragraph_publish (id BIGINT PRIMARY KEY, article_id BIGINT, content VARCHAR(100), tenant_id BIGINT);
CREATE TABLE tag (id VARCHAR(32) PRIMARY KEY, name VARCHAR(50));
