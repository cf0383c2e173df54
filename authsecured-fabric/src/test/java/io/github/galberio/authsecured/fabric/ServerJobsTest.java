/*
 * Tests the mod end to end by feeding scripted console lines to Launcher.run and checking
 * everything written to standard output. A test may first write config.yml through config, then
 * calls run, and checks the captured text with printed, notPrinted, count or section. run points
 * System.out at the shared buffer, so temporaryPassword can read the output as it grows while a
 * run is still going. The maintenance test also opens the SQLite file directly between two runs to
 * age its rows.
 */
package io.github.galberio.authsecured.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Each job of the mod on the stand-in server, run in a fresh class loader; the tests read what it printed. */
class ServerJobsTest {
    /**
     * Passed to Launcher.run as the server directory, and data files are looked up under its
     * config/authsecured folder, so each test starts with no config or database.
     */
    @TempDir
    Path dir;
    /**
     * run resets this before each run, so it only ever holds the current run's output, which
     * temporaryPassword reads mid-run.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Runs the console lines in order; a Supplier gives its line when the server reaches it. */
    private String run(Object... lines) throws Exception {
        // Lines are taken one per readLine call, so a Supplier is evaluated only when the server
        // asks for that line, after the earlier lines' output already exists.
        Iterator<Object> next = List.of(lines).iterator();
        // The empty underlying reader is never read, because the overridden readLine returns the
        // scripted lines instead of console input.
        BufferedReader console = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                // Once the lines run out this returns null, the same value a reader gives at end
                // of stream.
                Object line = next.hasNext() ? next.next() : null;
                // A Supplier is called here and its result is used as the line. Any other element
                // is cast to String directly.
                return line instanceof Supplier<?> supplier ? (String) supplier.get() : (String) line;
            }
        };
        PrintStream original = System.out;
        // Cleared so the returned output and temporaryPassword see only this run, not an earlier
        // run in the same test.
        out.reset();
        // Autoflush and UTF-8 make each println reach the buffer at once, with the § colour codes
        // intact for the later string comparisons.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Launcher.run(dir, console);
        } finally {
            // Restored in finally, so a run that throws does not leave later output going into
            // this buffer.
            System.setOut(original);
        }
        // Decoded with the same UTF-8 charset the PrintStream encoded with.
        return out.toString(StandardCharsets.UTF_8);
    }

    private Path dataFile(String name) {
        // The mod's data folder, the same path the failed-initialization test blocks with a plain
        // file.
        return dir.resolve("config/authsecured/" + name);
    }

    /** Writes config.yml: the bundled default with the first line of each given key replaced. */
    private void config(String... settings) {
        try {
            // Each call starts again from the bundled default on the classpath, so earlier calls'
            // changes do not carry over.
            String yaml = new String(getClass().getResourceAsStream("/authsecured/config.yml").readAllBytes(),
                StandardCharsets.UTF_8);
            for (String setting : settings) {
                // The key is the text before the first colon, for example "max-attempts" from
                // "max-attempts: 4".
                String key = setting.substring(0, setting.indexOf(':'));
                // Multiline mode matches the first line whose indentation is followed by the key
                // and a colon, and replaces the whole line while keeping its indentation in $1.
                // For example, "  max-attempts: 10" becomes "  max-attempts: 4". A key that is
                // absent leaves the text unchanged.
                yaml = yaml.replaceFirst("(?m)^( *)" + Pattern.quote(key) + ":.*$", "$1" + setting);
            }
            // Needed when config runs before the first server start has created the folder.
            Files.createDirectories(dataFile("config.yml").getParent());
            Files.writeString(dataFile("config.yml"), yaml);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** What the server printed for one console line, up to the next. */
    private static String section(String output, String line) {
        // Finds the echoed "> line" and starts at the newline that ends it, so the result begins
        // with "\n".
        String rest = output.substring(output.indexOf("\n", output.indexOf("> " + line + "\n")));
        // Searching from index 1 skips that leading newline. For "\n* suggestions: \n> alice ...",
        // the next "\n> " is at 16, so the result is the first 17 characters, "\n* suggestions:
        // \n". With no later prompt, indexOf gives -1 and the result is empty.
        return rest.substring(0, rest.indexOf("\n> ", 1) + 1);
    }

    private static int count(String output, String text) {
        // The limit -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
        // "a§xb§x" splits into "a", "b" and "" for a count of 2.
        return output.split(Pattern.quote(text), -1).length - 1;
    }

    /** The newest temporary password shown in a click-to-copy part. */
    private String temporaryPassword() {
        // Reads the whole buffer at the moment of the call, so inside a Supplier it sees only the
        // output printed so far.
        Matcher copy = Pattern.compile("\\[copy_to_clipboard: (\\w+)]").matcher(out.toString(StandardCharsets.UTF_8));
        String password = null;
        // Keeps overwriting with each match, so the last one, the newest password, is returned. If
        // there is no match the result is null.
        while (copy.find()) {
            password = copy.group(1);
        }
        return password;
    }

    private static void printed(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), "expected \"" + text + "\" in:\n" + output);
        }
    }

    private static void notPrinted(String output, String... unexpected) {
        for (String text : unexpected) {
            assertFalse(output.contains(text), "unexpected \"" + text + "\" in:\n" + output);
        }
    }

    @Test
    void startWritesTheDefaultConfigAndDatabase() throws Exception {
        printed(run("join alice"), "AuthSecured initialized for Fabric at", "Please register");
        assertTrue(Files.exists(dataFile("config.yml")) && Files.exists(dataFile("authsecured.db")));
    }

    @Test
    void failedInitKeepsPlayersRestricted() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // A plain file where the data folder belongs stops initialization, which the printed
        // failure message confirms.
        Files.writeString(dir.resolve("config/authsecured"), "a file where the data folder belongs");
        String output = run("join alice", "alice move", "alice /login secret1", "/authadmin status");
        printed(output, "AuthSecured failed to initialize", "[alice] §cAuthSecured is not initialized.",
            "[console] Unknown or incomplete command");
        // isAllowedCommand rejects every command before initialization, so even the login never
        // reaches the server.
        notPrinted(output, "* alice moved", "alice issued server command");
    }

    @Test
    void joinPromptsToRegisterOrLogInAndRestricts() throws Exception {
        // The rejoin uses a different address from the first join, so no session is restored and
        // the login prompt appears.
        String output = run("join alice", "alice move", "alice /register secret1 secret1", "leave alice",
            "join alice 10.0.0.9", "alice move");
        printed(output, "[alice] §ePlease register", "[alice] §ePlease log in");
        notPrinted(output, "* alice moved");
    }

    @Test
    void registerValidatesCreatesTheAccountAndRefusesASecond() throws Exception {
        String output = run("join alice", "alice /register secret1 secret2", "alice /register abc abc",
            "alice /reg secret1 secret1", "alice move", "alice /logout", "alice /register secret1 secret1");
        assertEquals(2, count(output, "[alice] §cPasswords must match and be 6 to 64 characters long."));
        printed(output, "[alice] §aRegistered and logged in!", "* alice moved", "[alice] §cYou are already registered!");
    }

    @Test
    void loginChecksThePassword() throws Exception {
        // The second "/l secret1" runs while already authenticated, and bob never registered.
        String output = run("join alice", "alice /register secret1 secret1", "alice /logout", "alice /login wrong11",
            "alice /l secret1", "alice /l secret1", "join bob", "bob /login secret1");
        printed(output, "[alice] §cWrong password!", "[alice] §aLogged in!", "[alice] §cYou are already authenticated!",
            "[bob] §cYou are not registered!");
    }

    @Test
    void bruteForceIsRateLimitedAndLocksTheAccount() throws Exception {
        // Two wrong passwords reach max-failed-attempts. Each of the two later rejoins is kicked
        // as locked, and the assertions also expect a rate-limit message and both audit event
        // types.
        config("max-attempts: 4", "max-failed-attempts: 2");
        String output = run("join alice", "alice /register secret1 secret1", "alice /logout", "alice /l wrong11",
            "alice /l wrong22", "join alice", "alice /l secret1", "join alice", "alice /l secret1", "/authadmin audit 20");
        assertEquals(2, count(output, "[alice kicked] §cYour account is locked. Contact an administrator."));
        printed(output, "[alice] §cToo many attempts.", "ACCOUNT_LOCKED alice", "RATE_LIMIT_EXCEEDED alice");
        notPrinted(output, "Logged in!");
    }

    @Test
    void sessionIsRestoredFromTheSameAddressOnly() throws Exception {
        String output = run("join alice", "alice /register secret1 secret1", "leave alice", "join alice", "leave alice",
            "join alice 10.0.0.2", "alice /l secret1", "leave alice", "join alice 10.0.0.2", "alice /logout",
            "leave alice", "join alice 10.0.0.2", "alice /l secret1", "/authadmin session settimeout 1", "leave alice",
            "wait 2", "join alice 10.0.0.2");
        assertEquals(2, count(output, "[alice] §aSession restored automatically!"));
        assertEquals(3, count(output, "[alice] §ePlease log in"));
    }

    @Test
    void changePasswordChecksBothPasswordsAndAuthenticates() throws Exception {
        String output = run("join alice", "alice /register secret1 secret1", "alice /logout", "alice /cp wrong11 secret2",
            "alice /cp secret1 secret1", "alice /cp secret1 abc", "alice /changepassword secret1 secret2", "alice move",
            "alice /logout", "alice /l secret1", "alice /l secret2");
        printed(output, "[alice] §cWrong password!", "[alice] §cThe new password must differ",
            "[alice] §cPasswords must match", "[alice] §aPassword changed!", "* alice moved", "[alice] §aLogged in!");
        assertEquals(2, count(output, "[alice] §cWrong password!"));
    }

    @Test
    void logoutRestrictsAgainAndRestartsTheDeadline() throws Exception {
        config("timeout-seconds: 3");
        // Alice is authenticated during the first wait, so no kick happens. Logout makes her
        // unauthenticated, and the tick loop's ensureStarted gives her a new deadline that expires
        // during the second wait.
        String output = run("join alice", "alice /register secret1 secret1", "wait 4", "alice /logout", "alice move",
            "wait 4");
        printed(output, "[alice] §aLogged out.", "[alice kicked] §cAuthentication time expired.");
        notPrinted(output, "* alice moved");
    }

    @Test
    void authStatusTellsTheState() throws Exception {
        // /authstatus has to be in the allowed list to work before login, because isAllowedCommand
        // only compares against these configured entries.
        config("allowed-commands: [/login, /register, /authstatus]");
        String output = run("join alice", "alice /authstatus", "alice /register secret1 secret1", "alice /authstatus",
            "alice /logout", "alice /authstatus");
        printed(output, "[alice] §eYou are not registered.", "[alice] §aYou are authenticated.",
            "[alice] §eYou are registered but not logged in.");
    }

    @Test
    void onlineModeBypassesThePassword() throws Exception {
        // With online mode on and the bypass at its default, the join handler authenticates alice
        // without a password.
        printed(run("online-mode on", "join alice", "alice move"), "[alice] §aOnline-mode active", "* alice moved");
    }

    @Test
    void unauthenticatedPlayerIsKickedAtTheDeadline() throws Exception {
        config("timeout-seconds: 1");
        // The audit line carries the detail text that the timeout handler passes to
        // logSecurityEvent.
        printed(run("join alice", "wait 2", "/authadmin audit 1"), "[alice kicked] §cAuthentication time expired.",
            "AUTH_TIMEOUT alice - authentication deadline expired");
    }

    @Test
    void restrictionsFollowTheirKeysUntilLogin() throws Exception {
        // Turns off freezing so that "alice move" shows a visible effect before login, while every
        // other action stays blocked.
        config("freeze-player: false");
        String[] actions = {"fly", "click", "button", "useon", "use", "interact", "drop", "break", "pickup", "hunger",
            "hurt", "chat hi", "attack bob", "/authadmin"};
        String[] effects = {"* alice started flying", "* alice clicked an inventory slot",
            "* alice pressed an inventory button", "* alice used an item on a block", "* alice used an item\n",
            "* alice interacted with an entity", "* alice dropped an item", "* alice broke a block",
            "* alice picked up an item", "* alice got hungrier", "* alice took 1.0 damage", "<alice> hi",
            "* bob took 1.0 damage", "[alice] Unknown or incomplete command"};
        // Bob registers first so that his damage from "attack bob" depends only on alice's state,
        // since an unauthenticated bob would have damage taken blocked on his own side.
        List<String> lines = new ArrayList<>(List.of("join bob", "bob /reg secret1 secret1", "join alice", "alice move"));
        Arrays.stream(actions).forEach(action -> lines.add("alice " + action));
        lines.add("alice /reg secret1 secret1");
        Arrays.stream(actions).forEach(action -> lines.add("alice " + action));
        String output = run(lines.toArray());
        // Everything before alice's registration must show only blocks, and everything after must
        // show all the effects.
        String before = output.substring(0, output.indexOf("> alice /reg"));
        printed(before, "* alice moved", "[alice] §cYou must authenticate before doing this!",
            "[alice] §cYou must authenticate before using this command!");
        notPrinted(before, effects);
        printed(output.substring(before.length()), effects);
    }

    @Test
    void passwordCommandsAreLoggedRedacted() throws Exception {
        String output = run("join alice", "alice /register secret1 secret1", "alice /cp secret1 secret2", "alice /logout",
            "alice /l secret2", "/authadmin status");
        // Each password argument is masked with eight asterisks whatever its length, while console
        // commands are logged as typed.
        printed(output, "alice issued server command: /register ******** ********",
            "alice issued server command: /cp ******** ********", "alice issued server command: /l ********",
            "console issued server command: /authadmin status");
        assertTrue(output.lines().filter(line -> line.contains("issued server command")).noneMatch(line -> line.contains("secret")));
    }

    @Test
    void maintenanceDeletesExpiredSessionsAndOldAuditEntries() throws Exception {
        run("join alice", "alice /register secret1 secret1");
        String url = "jdbc:sqlite:" + dataFile("authsecured.db");
        try (Connection connection = DriverManager.getConnection(url)) {
            // Pushes every row's created_at back so that the maintenance pass in the next run
            // treats them as old.
            connection.createStatement().executeUpdate("UPDATE sessions SET created_at = created_at - 7200000");
            connection.createStatement().executeUpdate("UPDATE audit_log SET created_at = created_at - 3110400000");
        }
        // The second run only waits, giving the tick loop time to call runIfDue on the maintenance
        // service.
        run("wait 2");
        try (Connection connection = DriverManager.getConnection(url)) {
            assertFalse(connection.createStatement().executeQuery("SELECT * FROM sessions").next());
            assertFalse(connection.createStatement().executeQuery("SELECT * FROM audit_log").next());
        }
    }

    @Test
    void disconnectClearsThePlayerAndStopClosesTheMod() throws Exception {
        config("timeout-seconds: 2");
        // Bob leaves before his 2-second deadline, and the disconnect clears it, so waiting 3
        // seconds logs no timeout. Alice's rejoin from a new address is restricted, because the
        // disconnect also dropped her authenticated state.
        String output = run("join bob", "leave bob", "wait 3", "/authadmin audit", "join alice",
            "alice /register secret1 secret1", "leave alice", "join alice 10.0.0.5", "alice move");
        printed(output, "No audit entries.", "AuthSecured Fabric adapter stopped.");
        notPrinted(output.substring(output.indexOf("> join alice 10.0.0.5")), "* alice moved");
    }

    @Test
    void adminStatusNeedsItsLevel() throws Exception {
        // Without operator level 2 the admin command is unknown to alice, while the console can
        // always run it.
        String output = run("join alice", "alice /register secret1 secret1", "alice /authadmin status", "op alice 2",
            "alice /authadmin status", "/authadmin status");
        printed(output, "[alice] Unknown or incomplete command", "[alice] Accounts: 1 (locked: 0)",
            "[console] Active sessions: 1", "[console] Session timeout: 3600 seconds");
    }

    @Test
    void adminDoctorReportsEachCheck() throws Exception {
        printed(run("/authadmin doctor"), "[console] Database: answering", "[console] Data folder writable: yes",
            "[console] Config values: in range", "[console] Online mode: off, password bypass: on");
    }

    @Test
    void adminReloadAppliesAValidConfigOnly() throws Exception {
        // Writes the default file before start, so each reload is measured against a known config.
        config();
        String output = run((Supplier<String>) () -> {
            // Runs when the console reaches this line, after the server has loaded the first file.
            // The &b colour code is expected to reach alice as §b.
            config("messages: {register-prompt: '&bHello'}");
            return "/authadmin reload";
        }, "join alice", (Supplier<String>) () -> {
            // Starting again from the bundled default also drops the message change, but the
            // rejected reload keeps the running config, so bob still sees §bHello.
            config("interval-seconds: 5");
            return "/authadmin reload";
        }, "join bob");
        printed(output, "[console] §aConfiguration and localization reloaded.", "[alice] §bHello",
            "[console] §cReload rejected.", "[bob] §bHello");
    }

    @Test
    void adminSessionTimeoutChangesTheRunningValue() throws Exception {
        String output = run("/authadmin session settimeout 0", "/authadmin session settimeout 120",
            "/authadmin session gettimeout");
        // 0 is rejected by the argument's minimum of 1. The accepted 120 changes only the running
        // value, and config.yml keeps 3600.
        printed(output, "[console] Integer must not be less than 1, found 0", "changed immediately to §e120 seconds",
            "[console] §aCurrent session timeout: §e120 seconds.");
        assertTrue(Files.readString(dataFile("config.yml")).contains("timeout-seconds: 3600"));
    }

    @Test
    void adminAuditListsTheNewestEntries() throws Exception {
        String output = run("join alice", "alice /register secret1 secret1", "join bob", "bob /register secret2 secret2",
            "/authadmin audit 1", "/authadmin audit player alice", "/authadmin audit player carol 5");
        // "audit 1" prints exactly one console line, the newest entry, which is bob's
        // registration.
        assertEquals(1, count(section(output, "/authadmin audit 1"), "[console]"));
        printed(section(output, "/authadmin audit 1"), "REGISTER_SUCCESS bob success");
        printed(section(output, "/authadmin audit player alice"), "REGISTER_SUCCESS alice success");
        notPrinted(section(output, "/authadmin audit player alice"), "bob");
        printed(output, "[console] No audit entries for carol.");
    }

    @Test
    void adminUnlockLetsALockedAccountLogIn() throws Exception {
        config("max-failed-attempts: 1");
        // With max-failed-attempts at 1, a single wrong password locks the account and kicks
        // alice.
        String output = run("join alice", "alice /register secret1 secret1", "alice /logout", "alice /l wrong11",
            "/authadmin unlock nobody", "/authadmin unlock alice", "join alice", "alice /l secret1");
        printed(output, "[alice kicked] §cYour account is locked.", "[console] §cAccount not found or operation failed.",
            "[console] §aAccount unlocked.", "[alice] §aLogged in!");
    }

    @Test
    void adminUnregisterDeletesTheAccount() throws Exception {
        // Level 4 is granted before unregistering. After alice unregisters herself, her rejoin
        // shows the register prompt a second time.
        String output = run("join alice", "alice /register secret1 secret1", "op alice 4",
            "alice /authadmin unregister nobody", "alice /authadmin unregister alice", "leave alice", "join alice");
        printed(output, "[alice] §cAccount not found or operation failed.", "[alice] §aAccount unregistered.");
        assertEquals(2, count(output, "[alice] §ePlease register"));
    }

    @Test
    void adminResetPasswordIssuesATemporaryPasswordThatExpires() throws Exception {
        config("expiry-seconds: 3");
        String output = run("join alice", "alice /register secret1 secret1", "alice /logout", "/authadmin resetpassword bob",
            "/authadmin resetpassword alice", (Supplier<String>) () -> "alice /login " + temporaryPassword(),
            (Supplier<String>) () -> "alice /cp " + temporaryPassword() + " secret2", "alice /logout",
            "/authadmin resetpassword alice", "wait 4", (Supplier<String>) () -> "alice /cp " + temporaryPassword() + " secret3");
        printed(output, "[console] §cAccount not found.", "[console] §7Expires at: ",
            "[alice] §eThat is a temporary password.", "[alice] §aPassword changed!", "[alice] §cThat temporary password has expired.");
        // The backreference \1 requires the copy part to hold the same 12-character password that
        // is shown.
        assertTrue(Pattern.compile("\\[console] §eTemporary password for §falice§e: (\\w{12}) \\[copy_to_clipboard: \\1]")
            .matcher(output).find(), output);
    }

    @Test
    void playerArgumentsSuggestOnlineNames() throws Exception {
        // Without operator level bob gets no suggestions. The capital "B" still matches bob, and
        // the final "wait 0" gives the last tab line a following prompt, so section does not
        // return an empty string.
        String output = run("join alice", "join bob", "op alice 4", "bob tab /authadmin ",
            "alice tab /authadmin unlock ", "alice tab /authadmin resetpassword B", "wait 0");
        assertEquals("\n* suggestions: \n", section(output, "bob tab /authadmin"));
        assertEquals("\n* suggestions: alice, bob\n", section(output, "alice tab /authadmin unlock"));
        assertEquals("\n* suggestions: bob\n", section(output, "alice tab /authadmin resetpassword B"));
    }
}
