-- The table DBLogger writes the Calculator log into, one row per entry.
CREATE TABLE IF NOT EXISTS calculator_log (
    logged_at TIMESTAMP NOT NULL,
    command_line TEXT,
    calculation VARCHAR(255),
    log_level VARCHAR(16) NOT NULL,
    molecule TEXT,
    message TEXT
);
