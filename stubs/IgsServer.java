/*
 * IgsServer: a plain stand-in IGS server for this project's tests and start. It is not the real
 * game server: it speaks the client-mode subset of the IGS protocol that the client uses (see
 * notes/igs-protocol.md), with real state and no canned answers, on loopback (127.0.0.1) only;
 * games are played between the clients connected to it.
 *
 * Run (JDK 17, no build):  java stubs/IgsServer.java [port] [accounts-file] [--user name:password]...
 *   [--minute seconds]
 *   port defaults to 6969 (0 picks a free one); the bound port is printed on stdout.
 *   accounts-file: one account a line, "name password [rank [wins losses [country]]]";
 *   --user takes the same fields separated by ':'. Changed passwords are written back to the file.
 *
 * Commands: toggle, who, user, userlist, stats, room, join, info, password, ayt, id, login, quit,
 * exit, match, nmatch, decline, withdraw, seek, tell, games, observe, unobserve, moves, kibitz, say,
 * handicap, pass, resign, undoplease, undo, noundo, addtime, report, done, and a point (a move, or
 * a dead group while scoring). Text passes through as raw bytes (room names are
 * Shift-JIS). Users with quiet off get "21 {name [rank] has connected.}" and
 * "21 {name has disconnected}".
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
 * - Games: "match <name> [B|W] [size] [minutes] [byo-yomi minutes]" (defaults B 19 90 10; B|W is
 *   the sender's colour) offers a classic match; the same command with the other colour and the
 *   same numbers accepts it and creates game 1, 2, ... Byo-yomi is Canadian, 25 stones a period;
 *   "0 0" is untimed. "--minute <seconds>" sets how long a clock minute lasts (60 by default), so
 *   tests can run out of time quickly. Komi is 6.5, or 0.5 after "handicap <n>" (Black's move 0,
 *   on the standard points of notes §13). Illegal moves (occupied, suicide, simple ko) get
 *   "5 Illegal move."; out of turn "5 It isn't your turn.". Two passes in a row (as in the
 *   client's rules; the notes cite three from one source) start scoring;
 *   a player removes a dead group by sending one of its points (which also cancels both dones),
 *   and when both have typed "done" the count is Japanese: territory (empty regions bordered by
 *   one colour only) + prisoners (dead stones included) + komi.
 * - Moves, scoring and results go to both players and to the observers: header, move line and a
 *   prompt. Results: players get "9 <name> has resigned the game." / "9 <name> has run out of
 *   time." / the 22 block, the 20 line and "9 game completed.", then "9 Removed game file <w>-<b>
 *   from database.";
 *   observers get "9 {Game <n>: <w> vs <b> : White resigns.}", "... : Black forfeits on time.}",
 *   the 22 block and "... : W 61.5 B 55.0}", or "... has adjourned.}" when a player leaves. In the
 *   22 header lines the T|F field is always T.
 * - "observe <n>" toggles; "unobserve [<n>]"; "moves <n>"; "games [<n>]" (an unknown number gives
 *   the header alone); unknown games "5 There is no such game.". "kibitz [<n>] <text>" goes to the
 *   game's observers except the sender (the sender only gets the prompt); without a number it is
 *   the last game the sender observes. "say <text>" goes to the opponent: "51 Say in game <n>", a
 *   blank line, "19 *<name>*: <text>". A user observes several games; who/user/stats show the
 *   last one observed.
 * - "tell <name> <text>": the recipient gets "24 *<sender>*: <text>"; the sender only the prompt.
 * - "nmatch <name> <B|W|N> <handicap> <size> <main s> <byo-yomi s> <stones> 0 0 0" (both need
 *   toggle nmatch) offers as match does; the target gets "9 NMatch requested with <name>(<fields>)."
 *   and "9 Use <nmatch <name> <fields>> or <decline <name>> to respond.", where <fields> are those
 *   to send back: the colour there (and in match's "Use" line) is the one who answers it. Nigiri
 *   gives the asker White; a handicap is played for Black as move 0 at creation.
 * - "decline <name>" turns down name's offer: name gets "9 <me> declines your request for a
 *   match."; "withdraw <name>" takes back my offer: name gets "9 <me> withdraws the match offer.".
 * - Seek: "seek config_list" lists 3 presets; "seek entry <preset> <size> 0 0 0" answers "63 ENTRY
 *   ..." and waits for a seeker of the same preset and size; then both get "63 OPPONENT_FOUND
 *   <other>" and the game is created (the one who waited takes Black); "seek entry_cancel".
 * - "undoplease": the opponent gets "24 *SYSTEM*: <name> requests undo."; the opponent's "undo"
 *   takes back the last move ("28 <name> undid the last move (<point>) .", a blank line, the header
 *   and the now-last move, to players and observers); "noundo" gives "9 <name> declines undo.".
 *   "undo" while scoring brings back the removed stones: "9 Board is restored to what it was when
 *   you started scoring" and "9 Please type 'done again.".
 * - "addtime <minutes>": both get "9 Increase <opponent>'s time by <m> minutes" and the header.
 *   "report [<text>]" answers "9 Your report has been sent to the administrators." and keeps nothing.
 * - A player whose connection ends keeps the game for 5 clock minutes: the opponent gets "9 Your
 *   opponent has lost his/her connection." and "9 <name> has 5 minutes to reconnect."; on the
 *   player's next login both get "9 <name> has restored your old game." (the opponent with the
 *   header, the returner with the header and all moves); afterwards the game is adjourned.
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
    static final String COLUMNS = "ABCDEFGHJKLMNOPQRST"; // board columns, I skipped
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    static final Object LOCK = new Object(); // guards everything below and all users' state
    static final Map<String, User> users = new TreeMap<>(); // by lower-case name: accounts and online guests
    static final Random random = new Random();
    static Path accountsFile;
    static final Map<Integer, GoGame> games = new TreeMap<>(); // games in progress, by number
    static final List<Offer> offers = new ArrayList<>(); // match offers waiting for an answer
    static int nextGame = 1;
    static long minute = 60000; // ms in a clock minute
    static final long started = System.currentTimeMillis();

    static class User {
        final String name;
        String password; // null for a guest
        boolean inFile;
        String rank = "NR", country = "--", info = "";
        int wins, losses;
        final Map<String, Boolean> toggles = new HashMap<>();
        Conn conn; // null while offline
        int room, playing = -1, observing = -1; // observing: the last game observed
        final Set<Integer> observed = new LinkedHashSet<>();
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

        // Prompt state: 5 idle, 6 playing, 7 scoring, 8 observing.
        int state() {
            return playing >= 0 ? (games.get(playing).scoring ? 7 : 6) : observing >= 0 ? 8 : 5;
        }

        void updateObserving() {
            observing = -1;
            for (int id : observed)
                observing = id;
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

    // A match offer; color is the sender's ("B", "W", or "N" for nigiri); times in seconds.
    static class Offer {
        final User from, to;
        final String color;
        final int size, main, byo;
        boolean nmatch;
        int handicap, stones = 25;

        Offer(User from, User to, String color, int size, int main, int byo) {
            this.from = from;
            this.to = to;
            this.color = color;
            this.size = size;
            this.main = main;
            this.byo = byo;
        }

        String describe() {
            return String.format("%s wants %s on a %dx%d in %d mins (%d byoyomi).", from.name,
                    color.equals("B") ? "Black" : "White", size, size, main / 60, byo / 60);
        }

        // The fields of an nmatch command, with the colour of the one who answers it.
        String nmatchFields() {
            return String.format("%s %d %d %d %d %d 0 0 0", color.equals("N") ? "N" : color.equals("B") ? "W" : "B",
                    handicap, size, main, byo, stones);
        }
    }

    // A seeker waiting for an opponent: the preset's index and the board size.
    record Seek(User user, int preset, int size) {}
    static final List<Seek> seeks = new ArrayList<>();
    static final int[][] PRESETS = {{600, 300, 25}, {1200, 600, 25}, {1800, 600, 25}}; // main s, byo s, stones
    static final int RECONNECT_MINUTES = 5;

    // A game between two online users: the board, the moves as sent, the clocks and the observers.
    static class GoGame {
        final int id, size;
        final User white, black;
        final int[] board; // 1 black, -1 white, 0 empty; point = row * size + column, row 0 at the bottom
        final List<String> moves = new ArrayList<>(); // move lines, without their code
        final int[] prisoners = new int[2]; // stones captured by black [0] and white [1]
        final long[] left = new long[2]; // ms on the clocks of black [0] and white [1]
        final int[] stones = {-1, -1}; // stones still due in the byo-yomi period, -1 in main time
        final long byo; // ms of a byo-yomi period
        final int byoStones;
        final boolean timed;
        final List<Object[]> history = new ArrayList<>(); // before each move: board, prisoners, ko, passes
        User undoAsker, away; // away: the player who lost the connection
        long awayUntil;
        final Set<User> observers = new LinkedHashSet<>();
        final Set<Integer> dead = new HashSet<>();
        final boolean[] done = new boolean[2];
        float komi = 6.5f;
        int toMove = 1, passes, ko = -1, handicap;
        boolean scoring;
        long turnStart = System.currentTimeMillis();

        GoGame(int id, User white, User black, int size, int main, int byo, int byoStones) {
            this.id = id;
            this.white = white;
            this.black = black;
            this.size = size;
            board = new int[size * size];
            this.byo = byo * minute / 60;
            this.byoStones = byoStones;
            timed = main > 0 || byo > 0;
            for (int i = 0; i < 2; i++) {
                left[i] = main > 0 ? main * minute / 60 : this.byo;
                stones[i] = main > 0 ? -1 : byoStones;
            }
        }

        static int side(int color) {
            return color == 1 ? 0 : 1;
        }

        int color(User u) {
            return u == black ? 1 : -1;
        }

        String point(int p) {
            return COLUMNS.charAt(p % size) + "" + (p / size + 1);
        }

        // -1 unless s is a point of this board.
        int parse(String s) {
            int column = s.isEmpty() ? -1 : COLUMNS.indexOf(Character.toUpperCase(s.charAt(0)));
            if (column < 0 || column >= size || !s.substring(1).matches("\\d{1,2}"))
                return -1;
            int row = Integer.parseInt(s.substring(1)) - 1;
            return row >= 0 && row < size ? row * size + column : -1;
        }

        List<Integer> neighbours(int p) {
            List<Integer> n = new ArrayList<>();
            if (p % size > 0) n.add(p - 1);
            if (p % size < size - 1) n.add(p + 1);
            if (p >= size) n.add(p - size);
            if (p < size * (size - 1)) n.add(p + size);
            return n;
        }

        // The points connected to p that hold what p holds on b.
        Set<Integer> group(int[] b, int p) {
            Set<Integer> g = new LinkedHashSet<>(List.of(p));
            for (Deque<Integer> todo = new ArrayDeque<>(g); !todo.isEmpty(); )
                for (int n : neighbours(todo.pop()))
                    if (b[n] == b[p] && g.add(n))
                        todo.push(n);
            return g;
        }

        int liberties(Set<Integer> chain) {
            Set<Integer> l = new HashSet<>();
            for (int p : chain)
                for (int n : neighbours(p))
                    if (board[n] == 0)
                        l.add(n);
            return l.size();
        }

        // Places a stone and takes the captures; returns them (" D5 E5"), or null when illegal.
        String play(int color, int p) {
            if (board[p] != 0 || p == ko)
                return null;
            board[p] = color;
            List<Integer> captured = new ArrayList<>();
            for (int n : neighbours(p))
                if (board[n] == -color && liberties(group(board, n)) == 0)
                    for (int c : group(board, n)) {
                        board[c] = 0;
                        captured.add(c);
                    }
            Set<Integer> own = group(board, p);
            if (liberties(own) == 0) {
                board[p] = 0;
                return null;
            }
            ko = captured.size() == 1 && own.size() == 1 && liberties(own) == 1 ? captured.get(0) : -1;
            prisoners[side(color)] += captured.size();
            StringBuilder s = new StringBuilder();
            for (int c : captured)
                s.append(' ').append(point(c));
            return s.toString();
        }

        // The standard handicap points (notes §13), for any size.
        List<Integer> handicapPoints(int n) {
            int d = size >= 13 ? 3 : 2, far = size - 1 - d, m = size / 2;
            List<int[]> v = new ArrayList<>(List.of(new int[] {far, far}, new int[] {d, d}, new int[] {d, far}, new int[] {far, d}));
            v = new ArrayList<>(v.subList(0, Math.min(n, 4)));
            if (n >= 6)
                v.addAll(List.of(new int[] {m, d}, new int[] {m, far}));
            if (n >= 8)
                v.addAll(List.of(new int[] {far, m}, new int[] {d, m}));
            if (n >= 5 && n % 2 == 1)
                v.add(new int[] {m, m});
            List<Integer> points = new ArrayList<>();
            for (int[] rc : v)
                points.add(rc[0] * size + rc[1]);
            return points;
        }

        // Counts the time of the side to move up to now; false once it has run out.
        boolean settle(long now) {
            int i = side(toMove);
            left[i] -= now - turnStart;
            turnStart = now;
            if (left[i] <= 0 && stones[i] < 0 && byo > 0) {
                left[i] += byo;
                stones[i] = byoStones;
            }
            return !timed || left[i] > 0;
        }

        String clock(int i) {
            return prisoners[i] + " " + (timed ? Math.max(0, left[i] / 1000) : 0) + " " + (timed ? stones[i] : -1);
        }

        String header() {
            return "15 Game " + id + " I: " + white.name + " (" + clock(1) + ") vs " + black.name + " (" + clock(0) + ")";
        }

        String title() {
            return "{Game " + id + ": " + white.name + " vs " + black.name;
        }
    }

    // Lines ("<code> <text>", or "" for a blank line) to a user, then the prompt unless the user is
    // the actor, whose command prints it.
    static void send(User to, User actor, List<String> lines) {
        if (to.conn == null)
            return;
        for (String l : lines)
            if (l.isEmpty())
                to.conn.raw("\r\n");
            else
                to.conn.line(Integer.parseInt(l.substring(0, l.indexOf(' '))), l.substring(l.indexOf(' ') + 1));
        if (to != actor)
            to.conn.prompt();
    }

    static void toGame(GoGame g, User actor, List<String> players, List<String> observers) {
        send(g.white, actor, players);
        send(g.black, actor, players);
        for (User o : new ArrayList<>(g.observers))
            send(o, actor, observers);
    }

    // The game is over: nobody plays or observes it any more.
    static void end(GoGame g, User actor, List<String> players, List<String> observers) {
        games.remove(g.id);
        g.white.playing = g.black.playing = -1;
        for (User o : g.observers) {
            o.observed.remove(g.id);
            o.updateObserving();
        }
        toGame(g, actor, players, observers);
    }

    static String removed(GoGame g) {
        return "9 Removed game file " + g.white.name + "-" + g.black.name + " from database.";
    }

    static void adjourn(GoGame g, User actor) {
        List<String> adjourned = List.of("9 " + g.title() + " has adjourned.}");
        end(g, actor, adjourned, adjourned);
    }

    static void timeout(GoGame g) {
        User loser = g.toMove == 1 ? g.black : g.white;
        end(g, null, List.of("9 " + loser.name + " has run out of time.", removed(g)),
                List.of("9 " + g.title() + " : " + (loser == g.white ? "White" : "Black") + " forfeits on time.}"));
    }

    public static void main(String[] args) throws IOException {
        int port = 6969;
        Locale.setDefault(Locale.ROOT);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--user") && i + 1 < args.length)
                addAccount(args[++i].split(":"), false);
            else if (args[i].equals("--minute") && i + 1 < args.length)
                minute = (long) (Double.parseDouble(args[++i]) * 1000);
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
        Thread clocks = new Thread(() -> {
            for (;;) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (LOCK) {
                    for (GoGame g : new ArrayList<>(games.values()))
                        if (g.away != null && System.currentTimeMillis() > g.awayUntil)
                            adjourn(g, g.away);
                        else if (g.timed && !g.scoring && !g.settle(System.currentTimeMillis()))
                            timeout(g);
                }
            }
        });
        clocks.setDaemon(true);
        clocks.start();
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
            GoGame g = u.playing >= 0 ? games.get(u.playing) : null;
            if (g != null && g.away == u) {
                g.away = null;
                User opp = u == g.white ? g.black : g.white;
                send(opp, u, List.of("9 " + u.name + " has restored your old game.", g.header()));
                line(9, opp.name + " has restored your old game.");
                moves(g, g.moves);
            }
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
            offers.removeIf(x -> x.from == u || x.to == u);
            seeks.removeIf(x -> x.user() == u);
            if (u.playing >= 0) {
                GoGame g = games.get(u.playing);
                User opp = u == g.white ? g.black : g.white;
                if (g.away != null || opp.conn == null)
                    adjourn(g, u);
                else {
                    // The game waits for the player's return.
                    g.away = u;
                    g.awayUntil = System.currentTimeMillis() + RECONNECT_MINUTES * minute;
                    send(opp, u, List.of("9 Your opponent has lost his/her connection.",
                            "9 " + u.name + " has " + RECONNECT_MINUTES + " minutes to reconnect."));
                }
            }
            for (int id : u.observed)
                games.get(id).observers.remove(u);
            u.observed.clear();
            u.updateObserving();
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
                case "match":
                    match(u, words);
                    break;
                case "games":
                    line(7, "[##]  white name [ rk ]      black name [ rk ] (Move size H Komi BY FR) (###)");
                    for (GoGame g : games.values())
                        if (arg.isEmpty() || arg.equals(String.valueOf(g.id)))
                            line(7, String.format("[%2d] %11s [%3s%s] vs. %11s [%3s%s] (%3d %4d %2d %4.1f %2d %2s) (%3d)",
                                    g.id, g.white.name, g.white.rank, g.white.rankSuffix(u), g.black.name, g.black.rank,
                                    g.black.rankSuffix(u), g.moves.size(), g.size, g.handicap, g.komi, g.byo / minute, "I",
                                    g.observers.size()));
                    break;
                case "observe":
                case "moves":
                    GoGame game = arg.matches("\\d+") ? games.get(Integer.parseInt(arg)) : null;
                    if (game == null)
                        line(5, "There is no such game.");
                    else if (words[0].equalsIgnoreCase("moves"))
                        moves(game, game.moves);
                    else
                        observe(u, game);
                    break;
                case "unobserve":
                    for (int id : new ArrayList<>(u.observed))
                        if (arg.isEmpty() || arg.equals(String.valueOf(id))) {
                            games.get(id).observers.remove(u);
                            u.observed.remove(id);
                            line(9, "Removing game " + id + " from observation list.");
                        }
                    u.updateObserving();
                    break;
                case "kibitz":
                    kibitz(u, words, arg);
                    break;
                case "say":
                    if (u.playing < 0)
                        line(5, "You are not playing a game.");
                    else {
                        GoGame g = games.get(u.playing);
                        send(u == g.white ? g.black : g.white, u, List.of("51 Say in game " + g.id, "", "19 *" + u.name + "*: " + arg));
                    }
                    break;
                case "handicap":
                    handicap(u, u.playing >= 0 ? games.get(u.playing) : null, arg.matches("\\d") ? Integer.parseInt(arg) : 0);
                    break;
                case "nmatch":
                    match(u, words);
                    break;
                case "decline":
                case "withdraw":
                    answer(u, words);
                    break;
                case "seek":
                    seek(u, words);
                    break;
                case "undoplease":
                case "undo":
                case "noundo":
                    undo(u, words[0].toLowerCase());
                    break;
                case "addtime":
                    addTime(u, arg);
                    break;
                case "report":
                    line(9, "Your report has been sent to the administrators.");
                    break;
                case "tell":
                    User to = words.length > 2 ? users.get(words[1].toLowerCase()) : null;
                    if (to == null || to.conn == null)
                        line(5, "Cannot find recipient.");
                    else
                        send(to, u, List.of("24 *" + u.name + "*: " + arg.substring(words[1].length()).trim()));
                    break;
                case "resign":
                    if (u.playing < 0)
                        line(5, "You are not playing a game.");
                    else {
                        GoGame g = games.get(u.playing);
                        end(g, u, List.of("9 " + u.name + " has resigned the game.", removed(g)),
                                List.of("9 " + g.title() + " : " + (u == g.white ? "White" : "Black") + " resigns.}"));
                    }
                    break;
                case "done":
                    done(u);
                    break;
                case "login":
                case "quit":
                case "exit":
                    closed = !words[0].equalsIgnoreCase("login");
                    logout();
                    return;
                default:
                    if (u.playing >= 0 && (words[0].equalsIgnoreCase("pass") || games.get(u.playing).parse(words[0]) >= 0))
                        move(u, games.get(u.playing), words[0]);
                    else
                        line(5, words[0] + ": Unknown command.");
            }
            prompt();
        }

        void moves(GoGame g, List<String> moves) {
            line(15, g.header().substring(3));
            for (String m : moves)
                line(15, m);
        }

        void observe(User u, GoGame g) {
            if (u.playing == g.id)
                line(5, "You cannot observe a game that you are playing.");
            else if (g.observers.remove(u)) {
                u.observed.remove(g.id);
                line(9, "Removing game " + g.id + " from observation list.");
            } else {
                g.observers.add(u);
                u.observed.add(g.id);
                line(9, "Adding game to observation list.");
                moves(g, g.moves.isEmpty() ? List.of() : g.moves.subList(g.moves.size() - 1, g.moves.size()));
            }
            u.updateObserving();
        }

        void match(User u, String[] w) {
            User opp = w.length > 1 ? users.get(w[1].toLowerCase()) : null;
            boolean nmatch = w[0].equalsIgnoreCase("nmatch");
            Offer o;
            try {
                if (nmatch) {
                    o = new Offer(u, opp, w[2].toUpperCase(), Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6]));
                    o.nmatch = true;
                    o.handicap = Integer.parseInt(w[3]);
                    o.stones = Integer.parseInt(w[7]);
                } else
                    o = new Offer(u, opp, w.length > 2 ? w[2].toUpperCase() : "B", w.length > 3 ? Integer.parseInt(w[3]) : 19,
                            60 * (w.length > 4 ? Integer.parseInt(w[4]) : 90), 60 * (w.length > 5 ? Integer.parseInt(w[5]) : 10));
            } catch (RuntimeException e) {
                o = null;
            }
            if (w.length < 2 || o == null || !o.color.matches(nmatch ? "[BWN]" : "[BW]") || o.size < 5 || o.size > 19 || o.main < 0 || o.byo < 0)
                line(5, nmatch ? "Use nmatch <name> <B|W|N> <handicap> <size> <main s> <byo-yomi s> <byo-yomi stones> 0 0 0."
                        : "Use match <name> [B|W] [size] [minutes] [byo-yomi minutes].");
            else if (opp == null || opp.conn == null)
                line(5, w[1] + " is not logged on.");
            else if (opp == u || !opp.on("open"))
                line(5, "That player is currently not accepting matches.");
            else if (opp.playing >= 0 || u.playing >= 0)
                line(5, (u.playing >= 0 ? u : opp).name + " is currently involved in a match against someone else.");
            else if (nmatch && !opp.on("nmatch"))
                line(5, "Opponent's client does not support nmatch.");
            else
                offer(u, opp, o);
        }

        void offer(User u, User opp, Offer o) {
            Offer theirs = null;
            for (Offer x : offers)
                if (x.from == opp && x.to == u)
                    theirs = x;
            offers.removeIf(x -> x.from == u && x.to == opp);
            if (theirs != null && theirs.nmatchFields().substring(1).equals(o.nmatchFields().substring(1))
                    && (!theirs.color.equals(o.color) || o.color.equals("N")) && theirs.nmatch == o.nmatch) {
                offers.remove(theirs);
                // Nigiri: the one who asked takes White.
                User black = o.color.equals("W") ? opp : u;
                create(black == u ? opp : u, black, o, u);
                return;
            }
            offers.add(o);
            if (theirs != null) {
                List<String> dispute = List.of("5 There is a dispute regarding your match:", "5   " + o.describe(), "5   " + theirs.describe());
                send(u, u, dispute);
                send(opp, u, dispute);
                return;
            }
            String other = o.color.equals("B") ? "W" : "B";
            line(9, String.format("Requesting match in %d min with %s as %s.", o.main / 60, opp.name, other.equals("B") ? "Black" : "White"));
            if (o.nmatch)
                send(opp, u, List.of("9 NMatch requested with " + u.name + "(" + o.nmatchFields() + ").",
                        "9 Use <nmatch " + u.name + " " + o.nmatchFields() + "> or <decline " + u.name + "> to respond.", "2 \u0007"));
            else
                send(opp, u, List.of(String.format("9 Match[%dx%d] in %d minutes requested with %s as %s.", o.size, o.size, o.main / 60,
                        u.name, o.color.equals("B") ? "Black" : "White"),
                        String.format("9 Use <match %s %s %d %d %d> or <decline %s> to respond.", u.name, other, o.size, o.main / 60,
                                o.byo / 60, u.name), "2 \u0007"));
        }

        // A new game on the terms of o; an nmatch handicap is Black's move 0.
        static void create(User white, User black, Offer o, User actor) {
            GoGame g = new GoGame(nextGame++, white, black, o.size, o.main, o.byo, o.stones);
            games.put(g.id, g);
            white.playing = black.playing = g.id;
            offers.removeIf(x -> x.from == white || x.from == black || x.to == white || x.to == black);
            seeks.removeIf(x -> x.user() == white || x.user() == black);
            for (User p : List.of(white, black))
                send(p, actor, List.of("9 Creating match [" + g.id + "] with " + (p == white ? black : white).name + ".",
                        "9 Please use say to talk to your opponent -- help say.", g.header()));
            if (o.handicap >= 2) {
                black.conn.handicap(black, g, o.handicap);
                if (black != actor)
                    black.conn.prompt();
            }
        }

        // decline: the offer to u from name; withdraw: u's offer to name.
        void answer(User u, String[] w) {
            boolean decline = w[0].equalsIgnoreCase("decline");
            User other = w.length > 1 ? users.get(w[1].toLowerCase()) : null;
            Offer o = null;
            for (Offer x : offers)
                if (other != null && (decline ? x.from == other && x.to == u : x.from == u && x.to == other))
                    o = x;
            if (o == null) {
                line(5, "There is no match offer " + (decline ? "from " : "to ") + (w.length > 1 ? w[1] : "") + ".");
                return;
            }
            offers.remove(o);
            tell(other, 9, decline ? u.name + " declines your request for a match." : u.name + " withdraws the match offer.");
        }

        void seek(User u, String[] w) {
            String what = w.length > 1 ? w[1].toLowerCase() : "";
            if (what.equals("config_list")) {
                line(63, "CONFIG_LIST_START " + PRESETS.length);
                for (int i = 0; i < PRESETS.length; i++)
                    line(63, String.format("CONFIG_LIST %d %d %d %d 0 0", i, PRESETS[i][0], PRESETS[i][1], PRESETS[i][2]));
                line(63, "CONFIG_LIST_END");
            } else if (what.equals("entry_cancel")) {
                seeks.removeIf(x -> x.user() == u);
                line(63, "ENTRY_CANCEL");
            } else if (what.equals("entry") && w.length > 3 && w[2].matches("\\d") && Integer.parseInt(w[2]) < PRESETS.length
                    && w[3].matches("\\d+") && u.playing < 0) {
                Seek mine = new Seek(u, Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                int[] p = PRESETS[mine.preset()];
                seeks.removeIf(x -> x.user() == u);
                line(63, String.format("ENTRY %d %d %d 0 0 %d 0 0 0", p[0], p[1], p[2], mine.size()));
                for (Seek x : seeks)
                    if (x.preset() == mine.preset() && x.size() == mine.size()) {
                        // The one who waited longer takes Black.
                        send(x.user(), u, List.of("63 OPPONENT_FOUND " + u.name));
                        line(63, "OPPONENT_FOUND " + x.user().name);
                        Offer o = new Offer(u, x.user(), "N", mine.size(), p[0], p[1]);
                        o.stones = p[2];
                        create(u, x.user(), o, u);
                        return;
                    }
                seeks.add(mine);
            } else
                line(63, "ERROR Use seek config_list, seek entry <preset> <size> 0 0 0 or seek entry_cancel.");
        }

        // undoplease, undo (accepts a request; while scoring, restores the removed stones) and noundo.
        void undo(User u, String command) {
            GoGame g = u.playing >= 0 ? games.get(u.playing) : null;
            User opp = g == null ? null : u == g.white ? g.black : g.white;
            if (g == null) {
                line(5, "You are not playing a game.");
            } else if (command.equals("undoplease")) {
                if (g.moves.isEmpty() || g.scoring) {
                    line(5, "You cannot undo in this game.");
                    return;
                }
                g.undoAsker = u;
                line(9, "Requesting undo.");
                send(opp, u, List.of("24 *SYSTEM*: " + u.name + " requests undo."));
            } else if (command.equals("noundo")) {
                if (g.undoAsker == opp)
                    send(opp, u, List.of("9 " + u.name + " declines undo."));
                g.undoAsker = null;
            } else if (g.scoring) {
                g.dead.clear();
                g.done[0] = g.done[1] = false;
                List<String> lines = List.of("9 Board is restored to what it was when you started scoring", "9 Please type 'done again.");
                send(g.white, u, lines);
                send(g.black, u, lines);
            } else if (g.undoAsker != opp || g.moves.isEmpty()) {
                line(5, "There is no undo request.");
            } else {
                g.undoAsker = null;
                String last = g.moves.remove(g.moves.size() - 1);
                Object[] before = g.history.remove(g.history.size() - 1);
                System.arraycopy((int[]) before[0], 0, g.board, 0, g.board.length);
                System.arraycopy((int[]) before[1], 0, g.prisoners, 0, 2);
                g.ko = (Integer) before[2];
                g.passes = (Integer) before[3];
                g.settle(System.currentTimeMillis());
                g.toMove = -g.toMove;
                List<String> lines = new ArrayList<>(List.of("28 " + u.name + " undid the last move (" + last.substring(8).split(" ")[0] + ") .",
                        "", g.header()));
                if (!g.moves.isEmpty())
                    lines.add("15 " + g.moves.get(g.moves.size() - 1));
                toGame(g, u, lines, lines);
            }
        }

        void addTime(User u, String arg) {
            GoGame g = u.playing >= 0 ? games.get(u.playing) : null;
            if (g == null || !arg.matches("\\d{1,3}") || !g.timed) {
                line(5, "Use addtime <minutes>, in a timed game you play.");
                return;
            }
            User opp = u == g.white ? g.black : g.white;
            g.settle(System.currentTimeMillis());
            g.left[GoGame.side(g.color(opp))] += Integer.parseInt(arg) * minute;
            List<String> lines = List.of("9 Increase " + opp.name + "'s time by " + arg + " minutes", g.header());
            send(g.white, u, lines);
            send(g.black, u, lines);
        }

        // A move (a point or "pass") of the player to move, or a dead group's point while scoring.
        void move(User u, GoGame g, String what) {
            int color = g.color(u), p = g.parse(what);
            if (g.scoring) {
                if (p < 0 || g.board[p] == 0) {
                    line(5, "You cannot remove a liberty.");
                    return;
                }
                Set<Integer> chain = g.group(g.board, p);
                if (!g.dead.removeAll(chain))
                    g.dead.addAll(chain);
                g.done[0] = g.done[1] = false;
                List<String> lines = List.of("9 Removing @ " + g.point(p), "49 Game " + g.id + " " + u.name + " is removing @ " + g.point(p));
                send(g.white, u, lines);
                send(g.black, u, lines);
                return;
            }
            if (color != g.toMove) {
                line(5, "It isn't your turn.");
                return;
            }
            int[] board = g.board.clone(), prisoners = g.prisoners.clone();
            int ko = g.ko;
            String captured = p < 0 ? "" : g.play(color, p);
            if (captured == null) {
                line(5, "Illegal move.");
                return;
            }
            g.history.add(new Object[] {board, prisoners, ko, g.passes});
            g.passes = p < 0 ? g.passes + 1 : 0;
            if (p < 0)
                g.ko = -1;
            played(u, g, p < 0 ? "Pass" : g.point(p) + captured);
        }

        void handicap(User u, GoGame g, int n) {
            if (g == null || g.color(u) != 1 || !g.moves.isEmpty() || n < 2) {
                line(5, "You cannot set a handicap now.");
                return;
            }
            g.history.add(new Object[] {g.board.clone(), g.prisoners.clone(), g.ko, g.passes});
            for (int p : g.handicapPoints(n))
                g.board[p] = 1;
            g.handicap = n;
            g.komi = 0.5f;
            played(u, g, "Handicap " + n);
        }

        // The move is on the board: the clocks, the move line to the game, and scoring after two passes.
        void played(User u, GoGame g, String text) {
            int color = g.color(u), i = GoGame.side(color);
            if (!g.settle(System.currentTimeMillis())) {
                timeout(g);
                return;
            }
            if (g.stones[i] > 0 && --g.stones[i] == 0) {
                g.stones[i] = g.byoStones;
                g.left[i] = g.byo;
            }
            g.toMove = -color;
            String move = String.format("%3d(%c): %s", g.moves.size(), color == 1 ? 'B' : 'W', text);
            g.moves.add(move);
            g.scoring = g.passes == 2;
            List<String> lines = List.of(g.header(), "15 " + move);
            List<String> players = new ArrayList<>(lines);
            if (g.scoring)
                players.add(0, "9 You can check your score with the score command, type 'done' when finished.");
            toGame(g, u, players, lines);
        }

        void done(User u) {
            GoGame g = u.playing >= 0 ? games.get(u.playing) : null;
            if (g == null || !g.scoring) {
                line(5, "You can type done only while scoring.");
                return;
            }
            g.done[GoGame.side(g.color(u))] = true;
            if (!g.done[0] || !g.done[1]) {
                send(u == g.white ? g.black : g.white, u, List.of("9 " + u.name + " has typed done."));
                return;
            }
            int[] b = g.board.clone();
            float[] score = {g.prisoners[0], g.prisoners[1] + g.komi};
            for (int p : g.dead) {
                score[GoGame.side(-b[p])]++;
                b[p] = 0;
            }
            char[] map = new char[b.length];
            for (int p = 0; p < b.length; p++)
                if (map[p] == 0) {
                    Set<Integer> region = g.group(b, p);
                    int border = 0;
                    for (int q : region)
                        for (int n : g.neighbours(q))
                            border |= b[n] == 1 ? 1 : b[n] == -1 ? 2 : 0;
                    char c = b[p] == 1 ? '0' : b[p] == -1 ? '1' : border == 1 ? '5' : border == 2 ? '4' : '3';
                    if (b[p] == 0 && (border == 1 || border == 2))
                        score[border - 1] += region.size();
                    for (int q : region)
                        map[q] = c;
                }
            List<String> block = new ArrayList<>();
            for (User p : List.of(g.white, g.black))
                block.add(String.format("22 %s %s %s T %.1f %d", p.name, (p.rank + p.rankSuffix(p)).trim(),
                        g.clock(GoGame.side(g.color(p))), g.komi, g.handicap));
            for (int column = 0; column < g.size; column++) {
                StringBuilder digits = new StringBuilder();
                for (int row = g.size - 1; row >= 0; row--)
                    digits.append(map[row * g.size + column]);
                block.add(String.format("22 %2d: %s", column, digits));
            }
            List<String> players = new ArrayList<>(block), observers = new ArrayList<>(block);
            players.addAll(List.of(String.format("20 %s (W:O): %4.1f to %s (B:#): %4.1f", g.white.name, score[1], g.black.name, score[0]),
                    "9 game completed.", removed(g)));
            observers.add(String.format("9 %s : W %.1f B %.1f}", g.title(), score[1], score[0]));
            end(g, u, players, observers);
        }

        void kibitz(User u, String[] w, String arg) {
            boolean numbered = w.length > 2 && w[1].matches("\\d+") && games.containsKey(Integer.parseInt(w[1]));
            GoGame g = games.get(numbered ? Integer.parseInt(w[1]) : u.observing);
            String text = numbered ? arg.substring(w[1].length()).trim() : arg;
            if (g == null || text.isEmpty()) {
                line(5, "Use kibitz [<game>] <text>, for a game you observe.");
                return;
            }
            for (User o : g.observers)
                if (o != u && o.on("kibitz"))
                    send(o, u, List.of(String.format("11 Kibitz %s [%3s%s]: Game %s vs %s [%d]", u.name, u.rank, u.rankSuffix(o),
                            g.white.name, g.black.name, g.id), "11    " + text));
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
