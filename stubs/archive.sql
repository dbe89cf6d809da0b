-- The stand-in archive: the corpus-structure table of the archive's database (an outside
-- program) with the nodes of stubs/archive/, and their rows in the search index (after
-- src/main/resources/search.sql). Re-runnable. Load it through stubs/start.sh, which sets the psql
-- variable archive to the absolute path of stubs/archive.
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

-- The search index rows of the three transcriptions (schema search, src/main/resources/search.sql),
-- as the parser reads the files: transcription_type 0 EAF, 1 CHAT, 2 Shoebox; ann_position from 0
-- within a tier; -1 for no parent tier or referred annotation.
DELETE FROM search.annotations WHERE ann_tier_id IN
    (SELECT tier_id FROM search.tiers WHERE node_id IN ('MPI3#', 'MPI5#', 'MPI6#'));
DELETE FROM search.tiers WHERE node_id IN ('MPI3#', 'MPI5#', 'MPI6#');

INSERT INTO search.tiers VALUES
    (1, 'A-utt', 'utterance', 'en', 'Anna', 3, -1, 0, 'MPI3#'),
    (2, 'A-word', 'word', 'en', 'Anna', 3, 1, 0, 'MPI3#'),
    (3, 'B-utt', 'utterance', 'en', 'Ben', 1, -1, 0, 'MPI3#'),
    (4, 'MOT', '', NULL, 'MOT', 2, -1, 1, 'MPI5#'),
    (5, 'com@MOT', '', NULL, 'MOT', 1, 4, 1, 'MPI5#'),
    (6, 'CHI', '', NULL, 'CHI', 1, -1, 1, 'MPI5#'),
    (7, 'mor@CHI', '', NULL, 'CHI', 1, 6, 1, 'MPI5#'),
    (8, 'ref', '', NULL, '', 2, -1, 2, 'MPI6#'),
    (9, 'tx', '', NULL, '', 2, 8, 2, 'MPI6#'),
    (10, 'mb', '', NULL, '', 2, 9, 2, 'MPI6#'),
    (11, 'ge', '', NULL, '', 2, 10, 2, 'MPI6#'),
    (12, 'ft', '', NULL, '', 2, 8, 2, 'MPI6#');

INSERT INTO search.annotations VALUES
    (1, 'the cat', 0, 0, 400, -1, true, 1),
    (2, 'a dog', 1, 400, 800, -1, false, 1),
    (3, 'the dog ran', 2, 800, 1000, -1, false, 1),
    (4, 'the', 0, 0, 200, 1, false, 2),
    (5, 'cat', 1, 200, 400, 1, false, 2),
    (6, 'dog', 2, 400, 800, 2, false, 2),
    (7, 'the cat sat', 0, 100, 600, -1, true, 3),
    (8, 'look at the cat .', 0, 0, 400, -1, true, 4),
    (9, 'yes the dog ran away .', 1, 800, 1000, -1, true, 4),
    (10, 'points at the cat', 0, 0, 400, 8, false, 5),
    (11, 'the dog ran .', 0, 400, 800, -1, true, 6),
    (12, 'det|the n|dog v|run&PAST .', 0, 400, 800, 11, false, 7),
    (13, 's1.001', 0, 0, 400, -1, true, 8),
    (14, 's1.002', 1, 400, 1000, -1, true, 8),
    (15, 'the cat', 0, 0, 400, 13, false, 9),
    (16, 'a dog ran', 1, 400, 1000, 14, false, 9),
    (17, 'the cat', 0, 0, 400, 15, false, 10),
    (18, 'a dog run -PST', 1, 400, 1000, 16, false, 10),
    (19, 'DET cat', 0, 0, 400, 17, false, 11),
    (20, 'DET dog run PAST', 1, 400, 1000, 18, false, 11),
    (21, 'the cat', 0, 0, 400, 13, false, 12),
    (22, 'a dog ran', 1, 400, 1000, 14, false, 12);
