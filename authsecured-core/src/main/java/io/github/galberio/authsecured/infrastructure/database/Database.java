/*
 * Opens one SQLite connection, creates the accounts, sessions and audit_log tables if they are
 * absent, and runs every statement through submit on a single thread. update and query wrap the
 * static execute and read, which bind parameters and close their statement and result set. A Work
 * can call those statics itself to run several statements inside one task on the same connection.
 * Results come back as CompletableFutures, with any SQLException wrapped in a CompletionException.
 */
package io.github.galberio.authsecured.infrastructure.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The SQLite file in the data folder. All work runs on one background thread, so the game thread never waits. */
public final class Database implements AutoCloseable {
    /**
     * With one thread, tasks run in submission order and the shared connection is used by only one
     * thread at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "authsecured-database");
        // A daemon thread does not keep the JVM alive if work is still queued when the server
        // exits.
        thread.setDaemon(true);
        return thread;
    });
    private final Connection connection;

    @FunctionalInterface
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    public interface Rows<T> {
        T read(ResultSet rows) throws SQLException;
    }

    public Database(File file) throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // COLLATE NOCASE makes comparisons on username ignore ASCII letter case, so "ALICE"
            // matches "alice".
            statement.execute("CREATE TABLE IF NOT EXISTS accounts (uuid TEXT PRIMARY KEY, "
                + "username TEXT NOT NULL COLLATE NOCASE, password_hash TEXT NOT NULL, "
                + "status TEXT NOT NULL DEFAULT 'ACTIVE', failed_attempts INTEGER NOT NULL DEFAULT 0, "
                + "temp_hash TEXT, temp_expires_at INTEGER)");
            // uuid is the primary key, so each player has at most one session row.
            statement.execute("CREATE TABLE IF NOT EXISTS sessions (uuid TEXT PRIMARY KEY, ip_hash BLOB, "
                + "created_at INTEGER NOT NULL)");
            statement.execute("CREATE TABLE IF NOT EXISTS audit_log (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "created_at INTEGER NOT NULL, category TEXT NOT NULL, event TEXT NOT NULL, "
                + "username TEXT COLLATE NOCASE, successful INTEGER, reason TEXT)");
        }
    }

    public <T> CompletableFuture<T> submit(Work<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.run(connection);
            } catch (SQLException exception) {
                // The supplier cannot throw checked exceptions; join() then throws a
                // CompletionException whose cause is the SQLException.
                throw new CompletionException(exception);
            }
        }, executor);
    }

    public CompletableFuture<Integer> update(String sql, Object... params) {
        return submit(connection -> execute(connection, sql, params));
    }

    public static int execute(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    public <T> CompletableFuture<T> query(String sql, Rows<T> reader, Object... params) {
        return submit(connection -> read(connection, sql, reader, params));
    }

    /**
     * Static so a Work already running on the executor can query without queuing a second task.
     */
    public static <T> T read(Connection connection, String sql, Rows<T> reader, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rows = statement.executeQuery()) {
            return reader.read(rows);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int index = 0; index < params.length; index++) {
            // JDBC parameters count from 1, so params[0] fills the first "?".
            statement.setObject(index + 1, params[index]);
        }
        return statement;
    }

    /** Lets queued work finish, then closes the file. */
    @Override
    public void close() {
        executor.shutdown();
        try {
            // Waits at most five seconds for queued work before closing the connection.
            executor.awaitTermination(5, TimeUnit.SECONDS);
            connection.close();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (SQLException ignored) {
            // Nothing is left to save.
        }
    }
}
