-- The stand-in archive: the corpus-structure table of the archive's database (an outside
-- program) with the nodes of stubs/archive/. Re-runnable. Load it through stubs/start.sh, which
-- sets the psql variable archive to the absolute path of stubs/archive.
\set ON_ERROR_STOP on
SET client_min_messages = warning;

DROP SCHEMA IF EXISTS corpusstructure CASCADE;
CREATE SCHEMA corpusstructure;
CREATE TABLE corpusstructure.nodes (
    node_id   VARCHAR PRIMARY KEY,
    parent_id VARCHAR REFERENCES corpusstructure.nodes (node_id),
    name      VARCHAR NOT NULL,
    node_type INTEGER NOT NULL,  -- 1 corpus, 2 session, 4 media file, 8 annotation (transcription) file
    format    VARCHAR,
    file_path VARCHAR
);

INSERT INTO corpusstructure.nodes VALUES
    ('MPI1#', NULL,    'demo',         1, NULL,                  NULL),
    ('MPI2#', 'MPI1#', 'session1',     2, NULL,                  NULL),
    ('MPI3#', 'MPI2#', 'session1.eaf', 8, 'text/x-eaf+xml',      :'archive' || '/session1.eaf'),
    ('MPI4#', 'MPI2#', 'session1.wav', 4, 'audio/x-wav',         :'archive' || '/session1.wav'),
    ('MPI5#', 'MPI2#', 'session1.cha', 8, 'text/x-chat',         :'archive' || '/session1.cha'),
    ('MPI6#', 'MPI2#', 'session1.txt', 8, 'text/x-shoebox-text', :'archive' || '/session1.txt');
