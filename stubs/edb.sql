-- EDB stand-in: the part of an EDB server's catalog that enterprisedb/MetaData reads, on PostgreSQL,
-- in schema sys, which the database's search_path puts before pg_catalog.
CREATE SCHEMA sys;
ALTER DATABASE edb SET search_path = "$user", public, sys, pg_catalog;
GRANT USAGE ON SCHEMA sys TO PUBLIC;

CREATE FUNCTION sys.version() RETURNS text LANGUAGE sql STABLE
AS $$ SELECT pg_catalog.version() || ' (EnterpriseDB stand-in)' $$;

-- protype: 1 for a procedure, 0 otherwise.
CREATE VIEW sys.pg_proc AS
SELECT p.*, CASE p.prokind WHEN 'p' THEN 1 ELSE 0 END AS protype FROM pg_catalog.pg_proc p;

CREATE VIEW sys.pg_namespace AS
SELECT n.*, 0 AS nspparent FROM pg_catalog.pg_namespace n;

-- What has no PostgreSQL counterpart: filled by whoever creates a synonym or a package.
CREATE TABLE sys.pg_synonym (oid serial PRIMARY KEY, synname name NOT NULL, synnamespace oid NOT NULL,
    synowner oid NOT NULL, synobjschema name, synobjname name NOT NULL, synlink text);
CREATE TABLE sys.edb_package (pkgname name NOT NULL, pkgnamespace oid NOT NULL, pkgheadsrc text, pkgbodysrc text);

-- EDB-SPL routines and triggers, run by PL/pgSQL's handlers.
CREATE TRUSTED LANGUAGE edbspl HANDLER plpgsql_call_handler INLINE plpgsql_inline_handler VALIDATOR plpgsql_validator;

-- Partitioning, from PostgreSQL's declarative partitioning. A partitioned table that is not itself a
-- partition is a partitioned table here; its partitions are partitions, and their partitions
-- subpartitions. The first subpartitioned partition gives the subpartitioning.
CREATE FUNCTION sys.partition_type("char") RETURNS text LANGUAGE sql IMMUTABLE
AS $$ SELECT CASE $1 WHEN 'l' THEN 'LIST' WHEN 'r' THEN 'RANGE' WHEN 'h' THEN 'HASH' END $$;

-- The high value of a partition: the upper bound of a range, the values of a list, DEFAULT; none for a hash.
CREATE FUNCTION sys.high_value(regclass) RETURNS text LANGUAGE sql STABLE
AS $$ SELECT COALESCE(substring(b FROM ' TO \((.*)\)$'), substring(b FROM '^FOR VALUES IN \((.*)\)$'), substring(b FROM '^DEFAULT$'))
      FROM (SELECT pg_catalog.pg_get_expr(relpartbound, oid) AS b FROM pg_catalog.pg_class WHERE oid = $1) bound $$;

CREATE VIEW sys.partitioned_tables AS
SELECT c.oid, n.nspname AS schema_name, c.relname AS table_name, pt.partstrat, pt.partnatts, pt.partattrs,
       (SELECT s.partrelid FROM pg_catalog.pg_inherits i JOIN pg_catalog.pg_partitioned_table s ON s.partrelid = i.inhrelid
        WHERE i.inhparent = c.oid ORDER BY i.inhrelid LIMIT 1) AS subpartitioned
FROM pg_catalog.pg_partitioned_table pt JOIN pg_catalog.pg_class c ON c.oid = pt.partrelid
JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
WHERE NOT c.relispartition;

CREATE VIEW sys.all_part_tables AS
SELECT t.schema_name, t.table_name, sys.partition_type(t.partstrat) AS partitioning_type,
       (SELECT count(*) FROM pg_catalog.pg_inherits WHERE inhparent = t.oid) AS partition_count,
       t.partnatts AS partitioning_key_count,
       COALESCE(sys.partition_type(s.partstrat), 'NONE') AS subpartitioning_type,
       COALESCE(s.partnatts, 0) AS subpartitioning_key_count
FROM sys.partitioned_tables t LEFT JOIN pg_catalog.pg_partitioned_table s ON s.partrelid = t.subpartitioned;

CREATE VIEW sys.all_part_key_columns AS
SELECT t.schema_name, t.table_name AS name, 'TABLE'::text AS object_type, a.attname AS column_name, k.position AS column_position
FROM sys.partitioned_tables t, unnest(t.partattrs::int2[]) WITH ORDINALITY k(attnum, position), pg_catalog.pg_attribute a
WHERE a.attrelid = t.oid AND a.attnum = k.attnum;

CREATE VIEW sys.all_subpart_key_columns AS
SELECT t.schema_name, t.table_name AS name, 'TABLE'::text AS object_type, a.attname AS column_name, k.position AS column_position
FROM sys.partitioned_tables t JOIN pg_catalog.pg_partitioned_table s ON s.partrelid = t.subpartitioned,
     unnest(s.partattrs::int2[]) WITH ORDINALITY k(attnum, position), pg_catalog.pg_attribute a
WHERE a.attrelid = s.partrelid AND a.attnum = k.attnum;

CREATE VIEW sys.all_tab_partitions AS
SELECT t.schema_name, t.table_name, c.relname AS partition_name, sys.high_value(c.oid) AS high_value,
       ts.spcname AS tablespace_name, CASE c.relkind WHEN 'p' THEN 'YES' ELSE 'NO' END AS composite,
       row_number() OVER (PARTITION BY t.oid ORDER BY c.oid) AS partition_position, c.oid::regclass AS backing_table
FROM sys.partitioned_tables t JOIN pg_catalog.pg_inherits i ON i.inhparent = t.oid
JOIN pg_catalog.pg_class c ON c.oid = i.inhrelid LEFT JOIN pg_catalog.pg_tablespace ts ON ts.oid = c.reltablespace;

CREATE VIEW sys.all_tab_subpartitions AS
SELECT p.schema_name, p.table_name, p.partition_name, c.relname AS subpartition_name, sys.high_value(c.oid) AS high_value,
       row_number() OVER (PARTITION BY p.backing_table ORDER BY c.oid) AS subpartition_position, c.oid::regclass AS backing_table
FROM sys.all_tab_partitions p JOIN pg_catalog.pg_inherits i ON i.inhparent = p.backing_table
JOIN pg_catalog.pg_class c ON c.oid = i.inhrelid;

GRANT SELECT ON ALL TABLES IN SCHEMA sys TO PUBLIC;
GRANT INSERT, UPDATE, DELETE ON sys.pg_synonym, sys.edb_package TO PUBLIC;
GRANT USAGE ON ALL SEQUENCES IN SCHEMA sys TO PUBLIC;
