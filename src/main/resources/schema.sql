-- Schema of the eventlog service. Load it into an empty database:
--   psql -h 127.0.0.1 -U postgres -d multilog -f src/main/resources/schema.sql

CREATE TABLE module (
	id bigint PRIMARY KEY,
	tag varchar(64) NOT NULL UNIQUE
);
INSERT INTO module(id, tag) VALUES (1, 'eventlog');

-- settings per module; the eventlog service reads module 'eventlog' (names as in
-- ConfigurationPropertyDefaults), alarm mail module 'mail' (SMTP_HOST, SMTP_PORT, SMTP_FROM)
CREATE TABLE system_property (
	module varchar(64) NOT NULL,
	name varchar(128) NOT NULL,
	value text,
	PRIMARY KEY (module, name)
);
INSERT INTO system_property(module, name, value) VALUES ('eventlog', 'SYSLOG_PORT', '514'), ('eventlog', 'TRAP_PORT', '162'),
	('eventlog', 'SYSLOG_CLEANUP_INTERVAL', '100'), ('eventlog', 'TRAP_CLEANUP_INTERVAL', '10');

CREATE TABLE users (
	id bigserial PRIMARY KEY,
	name varchar(128) NOT NULL,
	email varchar(256) NOT NULL
);

-- criterion in prefix notation, e.g. (CONTAINS MESSAGE "fail"); alarm_type SYSLOG or SNMP_TRAP;
-- a multi-message alarm (instant_message false) fires at message_count matches within
-- time_window seconds
CREATE TABLE eventlog_alarm (
	id bigserial PRIMARY KEY,
	name varchar(256) NOT NULL,
	alarm_type varchar(16) NOT NULL,
	criterion text NOT NULL,
	level integer,
	message text,
	instant_message boolean NOT NULL DEFAULT true,
	message_count integer NOT NULL DEFAULT 1,
	time_window integer NOT NULL DEFAULT 60
);

CREATE TABLE eventlog_alarm_user (
	alarm_id bigint NOT NULL REFERENCES eventlog_alarm ON DELETE CASCADE,
	user_id bigint NOT NULL REFERENCES users ON DELETE CASCADE,
	PRIMARY KEY (alarm_id, user_id)
);

CREATE TABLE event (
	id bigserial PRIMARY KEY,
	module_id bigint REFERENCES module,
	level integer,
	category varchar(32),
	source_ip inet,
	source_description text,
	activator_description text,
	activator_condition text,
	triggering_values text,
	start_message text,
	end_message text,
	start_time timestamp,
	end_time timestamp,
	count bigint
);

-- filter rules of service SYSLOG or TRAP, first match by position wins; action ACCEPT or DROP
CREATE TABLE filter_rule (
	id bigserial PRIMARY KEY,
	service varchar(16) NOT NULL,
	position integer NOT NULL,
	criterion text NOT NULL,
	action varchar(16) NOT NULL
);

CREATE SCHEMA multilog;

-- master of the weekly partitions multilog.syslog_message_<yyyyMMdd>
CREATE TABLE multilog.syslog_message (
	time timestamp NOT NULL,
	exporter inet NOT NULL,
	severity smallint,
	facility smallint,
	message text
);

CREATE TABLE multilog.severity_exporter_counter (
	id bigserial PRIMARY KEY,
	time timestamp NOT NULL,
	severity smallint NOT NULL,
	exporter inet NOT NULL,
	count bigint NOT NULL
);
CREATE INDEX idx_severity_exporter_counter_time ON multilog.severity_exporter_counter (time);

CREATE TABLE multilog.syslog_performance (
	time timestamp NOT NULL,
	taken bigint,
	dropped bigint,
	obfuscated bigint,
	filtered bigint
);

CREATE TABLE multilog.trap_message (
	id serial PRIMARY KEY,
	time timestamp NOT NULL,
	exporter inet NOT NULL,
	trap_oid text,
	message text,
	request_id integer,
	error_status integer,
	error_index integer,
	sysup_time bigint
);
CREATE INDEX idx_trap_message_time ON multilog.trap_message (time);

CREATE TABLE multilog.trap_variable (
	oid text,
	value text,
	owner_id integer NOT NULL REFERENCES multilog.trap_message ON DELETE CASCADE
);
CREATE INDEX idx_trap_variable_owner ON multilog.trap_variable (owner_id);

CREATE TABLE multilog.trap_performance (
	time timestamp NOT NULL,
	received bigint,
	obfuscated bigint,
	filtered bigint
);
