CREATE TABLE IF NOT EXISTS datasets (
    id uuid PRIMARY KEY,
    status integer NOT NULL,
    data_table text,
    legacy_parser boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS maintenance_tasks (
    name text PRIMARY KEY,
    completed timestamptz NOT NULL
);
