-- Oracle stand-in: the part of Oracle's data dictionary that RedwoodConnection reads, on PostgreSQL.
-- The NLS parameters come from the server's own settings.
CREATE VIEW v$nls_parameters (parameter, value) AS
SELECT 'NLS_CHARACTERSET'::text, pg_catalog.current_setting('server_encoding')
UNION ALL SELECT 'NLS_NCHAR_CHARACTERSET', pg_catalog.current_setting('server_encoding')
UNION ALL SELECT 'NLS_LANGUAGE', pg_catalog.split_part(pg_catalog.split_part(datcollate, '.', 1), '_', 1) FROM pg_catalog.pg_database WHERE datname = pg_catalog.current_database()
UNION ALL SELECT 'NLS_TERRITORY', pg_catalog.split_part(pg_catalog.split_part(datcollate, '.', 1), '_', 2) FROM pg_catalog.pg_database WHERE datname = pg_catalog.current_database();
