CREATE TABLE IF NOT EXISTS pigeon_message (
    id BIGINT PRIMARY KEY,
    vhost VARCHAR(64) NOT NULL,
    queue_name VARCHAR(128) NOT NULL,
    status VARCHAR(16) NOT NULL,
    instance_id VARCHAR(64),
    reconsume_time INT DEFAULT 0 NOT NULL,
    msgdata VARCHAR(4000)
);
