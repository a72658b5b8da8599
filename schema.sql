CREATE TABLE IF NOT EXISTS scheduler_action (
	class_name VARCHAR(255) NOT NULL,
	function_name VARCHAR(255) NOT NULL,
	expression VARCHAR(255) NULL,
	time_interval VARCHAR(20),
	status INT,
	serverid VARCHAR(64)
);
