/*
 * IgsServer: a plain stand-in IGS server for this project's tests and start. It is not a game
 * server: it speaks the client-mode subset of the IGS protocol that the client uses (see
 * notes/igs-protocol.md), with real state and no canned answers, on loopback (127.0.0.1) only.
 *
 * Run (JDK 17, no build):  java stubs/IgsServer.java [port] [accounts-file] [--user name:password]...
 *   port defaults to 6969 (0 picks a free one); the bound port is printed on stdout.
 *   accounts-file: one account a line, "name password [rank [wins losses [country]]]";
 *   --user takes the same fields separated by ':'. Changed passwords are written back to the file.
 *
 * Commands: toggle, who, user, userlist, stats, room, join, info, password, ayt, id, login, quit,
 * exit. Text passes through as raw bytes (room names are Shift-JIS). Users with quiet off get
 * "21 {name [rank] has connected.}" and "21 {name has disconnected}".
 *
 * Where the notes leave things open, this server settles them so:
 * - Login: "Login: " / "Password: " have no newline (so they run into the next line), and
 *   "Password: " is wrapped in telnet IAC WILL ECHO ... IAC WONT ECHO + CR LF. Toggles, client mode
 *   included, are kept per account while the server runs; an account that left in client mode gets
 *   "1 1" instead of "Password: " and, on a wrong password, "5 Invalid password." and "1 0". Any
 *   name that is not registered (and "guest") becomes a new guest named guestNNNN. A name that is
 *   not 1-10 letters or digits gets "Sorry, names can be ..." and a new login prompt.
 * - Room 0 is the main hall: it is not listed by "room", "join 0" enters it, and "who"/"user" there
 *   list everyone online; in another room they list only that room's members. "join <n>" answers
 *   "9 Welcome to the game room <n>."; unknown rooms "5 There is no such room.". Room lines carry
 *   the flag string SMNYACF (no X/P: none is locked) and fixed numeric fields.
 * - "user <name>" shows only that player; other "who"/"user" arguments are ignored.
 * - "stats": "Rating:" shows the rank and 0 (points are not kept); "*" marks 20+ rated games,
 *   otherwise "?" with newrating on. Unknown player: "5 Cannot find player.".
 * - "info <text>" answers "9 Info set to: <text>"; "password <old> <new>" answers
 *   "9 Password changed." or "5 Incorrect old password." (guests: "5 Guests cannot change ...").
 * - Unknown commands: "5 <cmd>: Unknown command."; unknown toggles "5 Unknown toggle: <name>.".
 * Games (match/observe/moves/say/...) come with later issues: they set User.playing/observing,
 * which the prompt state, the lists and stats already read, and add cases to Conn.command.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class IgsServer {
    static final Charset BYTES = Charset.forName("ISO-8859-1"); // text passes through as raw bytes
    static final String IAC_WILL_ECHO = "\u00ff\u00fb\u0001", IAC_WONT_ECHO = "\u00ff\u00fc\u0001";
    static final List<String> TOGGLES = List.of("client", "open", "looking", "quiet", "shout",
            "kibitz", "bell", "verbose", "singlegame", "newundo", "nmatch", "seek", "newrating",
            "review", "multiroom");
    static final Set<String> ON_BY_DEFAULT = Set.of("open", "shout", "kibitz", "bell", "verbose");
    static final List<Room> ROOMS = List.of(
            new Room(1, "FREE GAME ROOM", "\u81ea\u7531\u5bfe\u5c40\u5ba4"),
            new Room(2, "TOURNAMENT ROOM", "\u5927\u4f1a\u5ba4"),
            new Room(3, "TEACHING GAME ROOM", "\u6307\u5c0e\u7881\u5ba4"));
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    static final Object LOCK = new Object(); // guards everything below and all users' state
    static final Map<String, User> users = new TreeMap<>(); // by lower-case name: accounts and online guests
    static final Random random = new Random();
    static Path accountsFile;
    static final long started = System.currentTimeMillis();

    static class User {
        final String name;
        String password; // null for a guest
        boolean inFile;
        String rank = "NR", country = "--", info = "";
        int wins, losses;
        final Map<String, Boolean> toggles = new HashMap<>();
        Conn conn; // null while offline
        int room, playing = -1, observing = -1;
        long lastCommand = System.currentTimeMillis(), lastAccess = started, registered = started;

        User(String name, String password) {
            this.name = name;
            this.password = password;
            for (String t : TOGGLES)
                toggles.put(t, ON_BY_DEFAULT.contains(t));
        }

        boolean on(String toggle) {
            return toggles.get(toggle);
        }

        // Prompt state: 5 idle, 6 playing, 8 observing.
        int state() {
            return playing >= 0 ? 6 : observing >= 0 ? 8 : 5;
        }

        String rankSuffix(User viewer) {
            return rank.equals("NR") ? " " : wins + losses >= 20 ? "*" : viewer.on("newrating") ? "?" : " ";
        }

        String idle() {
            long s = (System.currentTimeMillis() - lastCommand) / 1000;
            return s < 60 ? s + "s" : s < 3600 ? s / 60 + "m" : s / 3600 + "h";
        }
    }

    static class Room {
        final int id;
        final String name, japanese; // japanese: Shift-JIS bytes

        Room(int id, String name, String japanese) {
            this.id = id;
            this.name = name;
            this.japanese = new String(japanese.getBytes(Charset.forName("Shift_JIS")), BYTES);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 6969;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--user") && i + 1 < args.length)
                addAccount(args[++i].split(":"), false);
            else if (args[i].matches("\\d+"))
                port = Integer.parseInt(args[i]);
            else {
                accountsFile = Path.of(args[i]);
                if (Files.exists(accountsFile))
                    for (String line : Files.readAllLines(accountsFile, BYTES))
                        if (line.trim().split("\\s+").length >= 2)
                            addAccount(line.trim().split("\\s+"), true);
            }
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("IgsServer listening on 127.0.0.1:" + server.getLocalPort());
        for (;;)
            new Thread(new Conn(server.accept())).start();
    }

    // Fields: name password [rank [wins losses [country]]].
    static void addAccount(String[] f, boolean inFile) {
        User u = new User(f[0], f.length > 1 ? f[1] : "");
        u.inFile = inFile;
        if (f.length > 2)
            u.rank = f[2];
        if (f.length > 4) {
            u.wins = Integer.parseInt(f[3]);
            u.losses = Integer.parseInt(f[4]);
        }
        if (f.length > 5)
            u.country = f[5];
        users.put(f[0].toLowerCase(), u);
    }

    static void saveAccounts() {
        if (accountsFile == null)
            return;
        List<String> lines = new ArrayList<>();
        for (User u : users.values())
            if (u.inFile)
                lines.add(u.name + " " + u.password + " " + u.rank + " " + u.wins + " " + u.losses + " " + u.country);
        try {
            Files.write(accountsFile, lines, BYTES);
        } catch (IOException e) {
            System.err.println("IgsServer: cannot write " + accountsFile + ": " + e);
        }
    }

    // Online users that a "who"/"user" in this room lists (all of them in the main hall).
    static List<User> listed(int room) {
        List<User> list = new ArrayList<>();
        for (User u : users.values())
            if (u.conn != null && (room == 0 || u.room == room))
                list.add(u);
        return list;
    }

    static int totalGames() {
        Set<Integer> games = new HashSet<>();
        for (User u : users.values())
            if (u.conn != null && u.playing >= 0)
                games.add(u.playing);
        return games.size();
    }

    static String date(long millis, ZoneId zone) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    static class Conn implements Runnable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        User user; // null until logged in
        boolean client, closed; // client: client mode before login

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        public void run() {
            try (socket) {
                raw("Stand-in IGS server for the tetsuki client (loopback only).\r\n"
                        + "Log in with a registered name, or any other name (or guest) as a guest.\r\n\r\n");
                while (!closed && login())
                    for (String line; user != null && (line = readLine()) != null; )
                        synchronized (LOCK) {
                            if (user != null && user.conn == this)
                                command(line.trim());
                            else
                                user = null;
                        }
            } catch (IOException e) {
                // the peer left or another login threw this copy out
            }
            synchronized (LOCK) {
                logout();
            }
        }

        // Bytes up to LF, without CR and telnet commands; null at the end of the stream.
        String readLine() throws IOException {
            StringBuilder b = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0)
                    return null;
                if (c == 0xff) {
                    int verb = in.read();
                    if (verb >= 251 && verb <= 254)
                        in.read();
                } else if (c != '\r')
                    b.append((char) c);
            }
            return b.toString();
        }

        synchronized void raw(String text) {
            try {
                out.write(text.getBytes(BYTES));
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        boolean client() {
            return user != null ? user.on("client") : client;
        }

        // One line: "<code> <text>" in client mode, the bare text otherwise.
        void line(int code, String text) {
            raw((client() ? code + " " + text : text) + "\r\n");
        }

        void prompt() {
            raw(client() ? "1 " + user.state() + "\r\n" : "#> ");
        }

        // Unsolicited lines to another online user, followed by that user's prompt.
        static void tell(User to, int code, String text) {
            if (to.conn != null) {
                to.conn.line(code, text);
                to.conn.prompt();
            }
        }

        // The login dialogue; true once logged in, false when the connection ends.
        boolean login() throws IOException {
            for (;;) {
                raw(client ? "1 0\r\n" : "Login: ");
                String name = readLine();
                if (name == null)
                    return false;
                name = name.trim();
                if (name.isEmpty())
                    continue;
                if (!name.matches("[A-Za-z0-9]{1,10}")) {
                    line(5, "Sorry, names can be at most 10 characters long, letters and digits only.");
                    continue;
                }
                User account;
                synchronized (LOCK) {
                    account = users.get(name.toLowerCase());
                    if (account == null || account.password == null || name.equalsIgnoreCase("guest")) {
                        String guest;
                        do
                            guest = "guest" + (1000 + random.nextInt(9000));
                        while (users.containsKey(guest));
                        User u = new User(guest, null);
                        users.put(guest, u);
                        client = false;
                        line(9, "This is a guest account.  Please see 'help register' to register.");
                        line(9, "Your account name is " + guest + ".");
                        enter(u);
                        return true;
                    }
                    client = account.on("client");
                }
                raw(client ? "1 1\r\n" : IAC_WILL_ECHO + "Password: ");
                String password = readLine();
                if (password == null)
                    return false;
                if (!client)
                    raw(IAC_WONT_ECHO + "\r\n");
                synchronized (LOCK) {
                    if (password.trim().equals(account.password)) {
                        if (account.conn != null) {
                            Conn old = account.conn;
                            changeRoom(account, 0);
                            old.user = null;
                            account.conn = null;
                            old.closed = true;
                            old.socket.close();
                            line(9, "Throwing other copy out.");
                        }
                        enter(account);
                        return true;
                    }
                }
                line(5, "Invalid password.");
            }
        }

        // Under LOCK: u is now online on this connection, in the main hall.
        void enter(User u) {
            user = u;
            u.conn = this;
            u.room = 0;
            u.lastCommand = System.currentTimeMillis();
            line(9, "Welcome to the stand-in IGS server, " + u.name + ".");
            line(39, "IGS entry on " + DateTimeFormatter.ofPattern("MM - dd - yyyy").format(LocalDate.now()));
            prompt();
            for (User other : users.values())
                if (other != u && other.conn != null && !other.on("quiet"))
                    tell(other, 21, "{" + u.name + " [" + (u.rank + u.rankSuffix(other)).trim() + "] has connected.}");
        }

        // Under LOCK: this connection's user goes offline (guests are forgotten).
        void logout() {
            User u = user;
            user = null;
            if (u == null || u.conn != this)
                return;
            client = u.on("client");
            changeRoom(u, 0);
            u.conn = null;
            u.lastAccess = System.currentTimeMillis();
            if (u.password == null)
                users.remove(u.name);
            for (User other : users.values())
                if (other.conn != null && !other.on("quiet"))
                    tell(other, 21, "{" + u.name + " has disconnected}");
        }

        static void changeRoom(User u, int room) {
            if (u.room == room)
                return;
            for (User other : users.values())
                if (other != u && other.conn != null && other.room == u.room && u.room != 0)
                    tell(other, 9, u.name + " left this room");
            u.room = room;
            for (User other : users.values())
                if (other != u && other.conn != null && other.room == room && room != 0)
                    tell(other, 9, u.name + " entered this room");
        }

        // Under LOCK: one command of a logged-in user, its output and the prompt.
        void command(String line) {
            User u = user;
            u.lastCommand = System.currentTimeMillis();
            String[] words = line.split("\\s+");
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            switch (words[0].toLowerCase()) {
                case "":
                case "id":
                    break;
                case "ayt":
                    line(9, "yes");
                    break;
                case "toggle":
                    toggle(u, words);
                    break;
                case "who":
                    who(u);
                    break;
                case "user":
                case "userlist":
                    userList(u, words[0].equalsIgnoreCase("userlist"), arg);
                    break;
                case "stats":
                    stats(u, arg.isEmpty() ? u : users.get(arg.toLowerCase()));
                    break;
                case "room":
                    for (Room r : ROOMS)
                        line(9, String.format("ROOM %02d: %s;SMNYACF;%s;19;1;10;1,19,60,600,30,25,10,60,0",
                                r.id, r.name, r.japanese));
                    break;
                case "join":
                    join(u, arg);
                    break;
                case "info":
                    u.info = arg;
                    line(9, "Info set to: " + arg);
                    break;
                case "password":
                    password(u, words);
                    break;
                case "login":
                case "quit":
                case "exit":
                    closed = !words[0].equalsIgnoreCase("login");
                    logout();
                    return;
                default:
                    line(5, words[0] + ": Unknown command.");
            }
            prompt();
        }

        void toggle(User u, String[] words) {
            String name = words.length > 1 ? words[1].toLowerCase() : "";
            if (!TOGGLES.contains(name)) {
                line(5, "Unknown toggle: " + name + ".");
                return;
            }
            boolean value;
            String v = words.length > 2 ? words[2].toLowerCase() : "";
            if (v.isEmpty())
                value = !u.on(name);
            else if (v.equals("true") || v.equals("on") || v.equals("1"))
                value = true;
            else if (v.equals("false") || v.equals("off") || v.equals("0"))
                value = false;
            else {
                line(5, "Use toggle " + name + " [true|false].");
                return;
            }
            u.toggles.put(name, value);
            line(9, "Set " + name + " to be " + (value ? "True." : "False."));
        }

        // who entry: flags, observed game, played game, name, idle, rank and suffix.
        static String whoEntry(User p, User viewer) {
            char quiet = p.on("quiet") ? 'Q' : !p.on("shout") ? 'S' : ' ';
            char open = !p.on("open") ? 'X' : p.on("looking") ? '!' : ' ';
            return String.format(" %c%c%3s%5s %-10s%4s    %3s%s", quiet, open,
                    p.observing < 0 ? "--" : p.observing, p.playing < 0 ? "--" : p.playing,
                    p.name, p.idle(), p.rank, p.rankSuffix(viewer));
        }

        void who(User u) {
            List<User> list = listed(u.room);
            line(27, " Info       Name       Idle   Rank |  Info       Name       Idle   Rank");
            for (int i = 0; i < list.size(); i += 2)
                line(27, whoEntry(list.get(i), u) + (i + 1 < list.size() ? " | " + whoEntry(list.get(i + 1), u) : ""));
            line(27, String.format("                ******** %d Players %d Total Games ********", list.size(), totalGames()));
        }

        void userList(User u, boolean nmatchColumns, String name) {
            List<User> list = listed(u.room);
            if (users.containsKey(name.toLowerCase()))
                list.removeIf(p -> !p.name.equalsIgnoreCase(name));
            line(42, "Name        Info            Country  Rank Won/Lost Obs  Pl Idle Flags Language");
            for (User p : list) {
                String info = p.info.length() > 14 ? p.info.substring(0, 14) : p.info;
                String country = p.country.length() > 7 ? p.country.substring(0, 7) : p.country;
                String flags = (p.on("quiet") ? "Q" : "-") + (!p.on("open") ? "X" : p.on("looking") ? "!" : "-");
                line(42, String.format("%10s  %-14s  %-7s  %3s%s %3d/%4d%3s %3s %5s %5s default", p.name, info,
                        country, p.rank, p.rankSuffix(u), p.wins, p.losses,
                        p.observing < 0 ? "-" : p.observing, p.playing < 0 ? "-" : p.playing, p.idle(), flags)
                        + (nmatchColumns ? " " + (p.on("nmatch") ? "T" : "F")
                        + " BWN 0-9 19-19 60-60 60-3600 25-25 0-0 0-0 0-0" : ""));
            }
            line(9, String.format("                ******** %d Players %d Total Games ********", list.size(), totalGames()));
        }

        void stat(String label, Object value) {
            line(9, String.format("%-12s %s", label + ":", value).stripTrailing());
        }

        void stats(User u, User p) {
            if (p == null) {
                line(5, "Cannot find player.");
                return;
            }
            String rank = (p.rank + p.rankSuffix(u)).trim();
            stat("Player", p.name);
            stat("Game", "go (1)");
            stat("Language", "default");
            stat("Rating", rank + "  0");
            stat("Rated Games", p.wins + p.losses);
            stat("Rank", rank);
            stat("Wins", p.wins);
            stat("Losses", p.losses);
            if (p.conn != null)
                stat("Idle Time", "(On server) " + p.idle());
            else {
                stat("Last Access(GMT)", date(p.lastAccess, ZoneOffset.UTC));
                stat("Last Access(local)", date(p.lastAccess, ZoneId.systemDefault()));
            }
            stat("Address", "");
            stat("Country", p.country);
            stat("Reg date", date(p.registered, ZoneOffset.UTC));
            stat("Info", p.info);
            if (p.playing >= 0)
                stat("Playing in game", p.playing);
            if (p.observing >= 0)
                stat("Observing game", p.observing);
            stat("Defaults (help defs)", "time 90, size 19, byo-yomi time 10, byo-yomi stones 25");
            if (p == u) {
                StringBuilder names = new StringBuilder(), values = new StringBuilder();
                for (String t : TOGGLES) {
                    names.append(String.format("%-11s", t));
                    values.append(String.format("%-11s", u.on(t) ? "On" : "Off"));
                }
                line(9, names.toString().trim());
                line(9, values.toString().trim());
            }
        }

        void join(User u, String arg) {
            int id = arg.matches("\\d+") ? Integer.parseInt(arg) : -1;
            if (id != 0 && ROOMS.stream().noneMatch(r -> r.id == id)) {
                line(5, "There is no such room.");
                return;
            }
            changeRoom(u, id);
            line(9, "Welcome to the game room " + id + ".");
        }

        void password(User u, String[] words) {
            if (u.password == null)
                line(5, "Guests cannot change their password; see 'help register'.");
            else if (words.length != 3)
                line(5, "Use password <old password> <new password>.");
            else if (!words[1].equals(u.password))
                line(5, "Incorrect old password.");
            else {
                u.password = words[2];
                saveAccounts();
                line(9, "Password changed.");
            }
        }
    }
}
