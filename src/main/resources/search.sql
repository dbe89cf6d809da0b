-- The search index (schema search): one row per tier and per annotation of every indexed
-- transcription. Re-runnable: existing tables and rows are kept.
SET client_min_messages = warning;

CREATE SCHEMA IF NOT EXISTS search;

CREATE TABLE IF NOT EXISTS search.tiers (
    tier_id            INTEGER PRIMARY KEY,
    tier_name          VARCHAR,
    tier_type          VARCHAR,
    default_locale     VARCHAR,
    participant        VARCHAR,
    n_annotations      INTEGER,
    ref_tier_id        INTEGER,
    transcription_type INTEGER,  -- 0 EAF, 1 CHAT, 2 Shoebox, 3 plain text, 4 HTML, 5 XML
    node_id            VARCHAR
);

CREATE TABLE IF NOT EXISTS search.annotations (
    ann_id       INTEGER PRIMARY KEY,
    annotation   VARCHAR,
    ann_position INTEGER,        -- from 0 within the tier
    begin_time   BIGINT,
    end_time     BIGINT,
    ref_ann_id   INTEGER,
    aligned      BOOLEAN,
    ann_tier_id  INTEGER
);

CREATE INDEX IF NOT EXISTS ann_tier_index ON search.annotations (ann_tier_id, ann_position);
CREATE INDEX IF NOT EXISTS tier_node_index ON search.tiers (node_id);
