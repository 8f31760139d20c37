// Stand-in for the app's game server (the app calls it under several made-up hosts). Plain JDK: an
// HTTP server that the app reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N),
// so each request line carries the app's full URL; it routes on the script name alone and answers
// every call from its own in-memory state: accounts, games, random-opponent matching, vs-everyone
// puzzles, head-to-head records and the leaderboard, in the reply forms the app's code parses.
// Run: java standin.GameServer [port]   (default 18080, runs until killed)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class GameServer
{
    static final int EloK = 32;
    static final long Day = 24L * 60 * 60 * 1000;
    static final String Draw = "DRAWGAME";

    static class Account
    {
        String pass, channel = "";
        int language, rating = 1500, wins, draws, losses, chat;
    }

    static class Game
    {
        int id, language, whiteScore, blackScore;
        String tiles, white, black;
        boolean ranked, over;
        long start, lastMove, changed;
        int[] preRating, postRating; // {white, black}, set when a ranked game ends
        List<String[]> moves = new ArrayList<>(); // {score, move}; move 0 is black's, then white, black, ...
        List<String[]> chats = new ArrayList<>(); // {sender, text}
    }

    static class Puzzle
    {
        int id, language;
        String tiles;
        long created;
        Set<String> given = new HashSet<>();
        Map<String, Integer> scores = new LinkedHashMap<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Game> games = new ArrayList<>();
    private final List<Puzzle> puzzles = new ArrayList<>();
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final HttpServer http;

    private GameServer(int port) throws IOException
    {
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::Handle);
        http.start();
    }

    public static GameServer start(int port)
    {
        try
        {
            return new GameServer(port);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args)
    {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Game server stand-in: HTTP proxy on 127.0.0.1:" + server.port());
    }

    private void Handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String reply;
        synchronized (this)
        {
            try
            {
                reply = Answer(path.substring(path.lastIndexOf('/') + 1), query);
            }
            catch (RuntimeException e) // a missing or malformed parameter
            {
                reply = ErrorMessage("Bad request");
            }
        }
        if (reply == null)
        {
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private String Answer(String script, Map<String, String> q)
    {
        long now = System.currentTimeMillis();
        String user = q.get("user");
        Account account = Auth(user, q.get("pass"));
        switch (script)
        {
            case "createaccount.php":
                if (user == null || !user.matches("[a-z0-9]+"))
                    return ErrorMessage("A username is made of letters and numbers");
                if (accounts.containsKey(user))
                    return "<UsernameAlreadyTaken />";
                Account created = new Account();
                created.pass = q.get("pass");
                created.language = Integer.parseInt(q.get("languageID"));
                accounts.put(user, created);
                return "<Success />";
            case "verify.php":
                if (!accounts.containsKey(user))
                    return "<UnknownUsername />";
                if (account == null)
                    return "<PasswordError />";
                return "<Success languageID='" + account.language + "' />";
            case "setnewpassword.php":
                if (account == null)
                    return "<PasswordError />";
                String newPass = q.get("newpass");
                if (newPass == null || newPass.isEmpty())
                    return "<PasswordUpdateError />";
                if (newPass.equalsIgnoreCase(Md5("deletedaccount"))) // the app's "delete account"
                    accounts.remove(user);
                else
                    account.pass = newPass;
                return "<Success />";
            case "setchatpreferences.php":
                if (account == null)
                    return "<PasswordError />";
                account.chat = Integer.parseInt(q.get("chat"));
                return "<Success />";
            case "registerandroidpushchannel.php": // no channel: unregister
                if (account == null)
                    return "<PasswordError />";
                account.channel = q.containsKey("channel") ? Decode(q.get("channel")) : "";
                return "<Success />";
            case "searchforuser.php":
                Account found = accounts.get(user);
                if (found == null)
                    return "<UserNotFound />";
                if (found.language != Integer.parseInt(q.get("languageID")))
                    return "<UserPlaysDifferentLanguage />";
                return "<UserExists />";
            case "creategame.php":
                String player = q.get("player"), opponent = q.get("opponent");
                if (!accounts.containsKey(player) || !accounts.containsKey(opponent))
                    return ErrorMessage("Unknown username");
                boolean playerIsWhite = Boolean.parseBoolean(q.get("playerIsWhite"));
                Game game = NewGame(playerIsWhite ? opponent : player, playerIsWhite ? player : opponent,
                        q.get("languageid"), q.get("tiles"), Boolean.parseBoolean(q.get("isRanked")), now);
                return "<Success>" + game.id + "</Success>";
            case "createrandomopponentgame.php":
                if (!accounts.containsKey(user))
                    return ErrorMessage("Unknown username");
                // A waiting ranked game of the same language whose creator (black) has played the
                // first move takes the caller as white; otherwise the caller's new game waits.
                for (Game waiting : games)
                {
                    if (waiting.ranked && !waiting.over && waiting.white.isEmpty() && waiting.moves.size() == 1
                            && waiting.language == Integer.parseInt(q.get("languageid")) && !waiting.black.equals(user))
                    {
                        waiting.white = user;
                        waiting.changed = now;
                        return ExistingGame(waiting);
                    }
                }
                return "<CreatedGame>" + NewGame(user, "", q.get("languageid"), q.get("tiles"), true, now).id + "</CreatedGame>";
            case "getusergames.php":
                if (account == null)
                    return ErrorMessage(accounts.containsKey(user) ? "Wrong password" : "Unknown username");
                return UserGames(user, account, q);
            case "submitmove.php":
                return SubmitMove(user, account, q, now);
            case "submitmessage.php":
                Game chatGame = FindGame(q.get("gameID"));
                if (account == null || chatGame == null || !(user.equals(chatGame.white) || user.equals(chatGame.black)))
                    return ErrorMessage("Message not sent");
                chatGame.chats.add(new String[] { user, Decode(q.get("message")) });
                chatGame.changed = now;
                return "<Success />";
            case "vse.php":
                return VsEveryone(q, now);
            case "headtohead.php":
                return HeadToHead(Decode(q.get("username")), Decode(q.get("opponent")));
            case "leaderboard.php":
                return Leaderboard(Integer.parseInt(q.get("languageID")));
            default:
                return null;
        }
    }

    private Account Auth(String user, String pass)
    {
        Account account = accounts.get(user);
        return account != null && account.pass.equals(pass) ? account : null;
    }

    /** A player whose account was deleted keeps their games; their ratings go nowhere. */
    private Account Player(String name)
    {
        return accounts.getOrDefault(name, new Account());
    }

    private Game NewGame(String black, String white, String language, String tiles, boolean ranked, long now)
    {
        Game game = new Game();
        game.id = games.size() + 1;
        game.black = black;
        game.white = white;
        game.language = Integer.parseInt(language);
        game.tiles = tiles;
        game.ranked = ranked;
        game.start = game.lastMove = game.changed = now;
        games.add(game);
        return game;
    }

    private Game FindGame(String id)
    {
        int index = Integer.parseInt(id) - 1;
        return index >= 0 && index < games.size() ? games.get(index) : null;
    }

    private String UserGames(String user, Account account, Map<String, String> q)
    {
        long since = 0;
        if (!q.containsKey("all"))
        {
            // Games changed since the date of the last sync, a day early for the phone's time zone.
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.clear();
            date.set(Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")) - 1, Integer.parseInt(q.get("day")));
            since = date.getTimeInMillis() - Day;
        }
        StringBuilder sb = new StringBuilder(String.format("<Games><user r='%d' w='%d' l='%d' d='%d'/>",
                account.rating, account.wins, account.losses, account.draws));
        for (Game game : games)
        {
            boolean isWhite = user.equals(game.white);
            if (game.changed < since || !(isWhite || user.equals(game.black)))
                continue;
            int side = isWhite ? 0 : 1;
            // Nothing here rejects or archives a game.
            sb.append(String.format("<Game id='%d' languageid='%d' tiles='%s' playerwhite='%s' playerblack='%s' whitescore='%d' blackscore='%d' "
                            + "opponentrank='%d' playerprerank='%d' playerpostrank='%d' gameover='%d' rejected='0' isranked='%d' "
                            + "startdate='%s' lastmovedate='%s' archived='0'>",
                    game.id, game.language, game.tiles, game.white, game.black, game.whiteScore, game.blackScore,
                    Player(isWhite ? game.black : game.white).rating,
                    game.preRating == null ? account.rating : game.preRating[side],
                    game.postRating == null ? account.rating : game.postRating[side],
                    game.over ? 1 : 0, game.ranked ? 1 : 0, dates.format(game.start), dates.format(game.lastMove)));
            AppendMoves(sb, game);
            for (String[] chat : game.chats)
                sb.append("<c n='").append(chat[0]).append("'>")
                        .append(chat[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</c>");
            sb.append("</Game>");
        }
        return sb.append("</Games>").toString();
    }

    private String ExistingGame(Game game)
    {
        StringBuilder sb = new StringBuilder(String.format("<ExistingGame id='%d' opponentrank='%d' languageid='%d' tiles='%s' "
                        + "playerwhite='%s' playerblack='%s' whitescore='%d' blackscore='%d' startdate='%s' lastmovedate='%s'><Moves>",
                game.id, Player(game.black).rating, game.language, game.tiles, game.white, game.black,
                game.whiteScore, game.blackScore, dates.format(game.start), dates.format(game.lastMove)));
        AppendMoves(sb, game);
        sb.append("</Moves>");
        for (String[] chat : game.chats) // read as plain text by the app
            sb.append("<c n='").append(chat[0]).append("'>").append(chat[1]).append("</c>");
        return sb.append("</ExistingGame>").toString();
    }

    private static void AppendMoves(StringBuilder sb, Game game)
    {
        for (String[] move : game.moves)
            sb.append("<e s='").append(move[0]).append("' m='").append(move[1]).append("'/>");
    }

    private String SubmitMove(String user, Account account, Map<String, String> q, long now)
    {
        if (account == null)
            return ErrorMessage("Wrong password");
        Game game = FindGame(q.get("gameID"));
        if (game == null || game.over || !user.equals(game.moves.size() % 2 == 0 ? game.black : game.white))
            return ErrorMessage("It is not your move");
        String move = Decode(q.get("move"));
        int score = Integer.parseInt(q.get("score"));
        if (game.moves.size() % 2 == 0)
            game.blackScore += score;
        else
            game.whiteScore += score;
        game.moves.add(new String[] { Integer.toString(score), move });
        game.lastMove = game.changed = now;
        if (game.moves.size() == 6 || move.equals("RESIGN"))
            EndGame(game);
        return "<Success />";
    }

    private static String Winner(Game game)
    {
        String[] last = game.moves.get(game.moves.size() - 1);
        if (last[1].equals("RESIGN")) // an odd count means black made the last move
            return game.moves.size() % 2 == 1 ? game.white : game.black;
        if (game.whiteScore == game.blackScore)
            return Draw;
        return game.whiteScore > game.blackScore ? game.white : game.black;
    }

    /** Ends a game; a ranked one moves both ratings by a plain Elo (K=32) and counts the result. */
    private void EndGame(Game game)
    {
        game.over = true;
        if (!game.ranked || game.white.isEmpty())
            return;
        Account white = Player(game.white), black = Player(game.black);
        String winner = Winner(game);
        double whiteResult = winner.equals(game.white) ? 1 : winner.equals(Draw) ? 0.5 : 0;
        double whiteExpected = 1 / (1 + Math.pow(10, (black.rating - white.rating) / 400.0));
        int change = (int)Math.round(EloK * (whiteResult - whiteExpected));
        game.preRating = new int[] { white.rating, black.rating };
        white.rating += change;
        black.rating -= change;
        game.postRating = new int[] { white.rating, black.rating };
        if (whiteResult == 1)
        {
            white.wins++;
            black.losses++;
        }
        else if (whiteResult == 0)
        {
            black.wins++;
            white.losses++;
        }
        else
        {
            white.draws++;
            black.draws++;
        }
    }

    /**
     * a=0 hands out a puzzle (one of the player's language not yet given to them, else a new one
     * on the proposed tiles d), a=2 stores the player's score e for puzzle d, a=1 and a=2 answer
     * everyone's scores for puzzle d. A puzzle is finished one day after it was made.
     */
    private String VsEveryone(Map<String, String> q, long now)
    {
        String user = q.get("b");
        Account account = Auth(user, q.get("c"));
        if (account == null)
            return ErrorMessage("Wrong password");
        if (q.get("a").equals("0"))
        {
            for (Puzzle puzzle : puzzles)
                if (puzzle.language == account.language && now - puzzle.created < Day && puzzle.given.add(user)) // false if already given
                    return "<NextPuzzle id='" + puzzle.id + "'>" + puzzle.tiles + "</NextPuzzle>";
            Puzzle puzzle = new Puzzle();
            puzzle.id = puzzles.size() + 1;
            puzzle.language = account.language;
            puzzle.tiles = q.get("d");
            puzzle.created = now;
            puzzle.given.add(user);
            puzzles.add(puzzle);
            return "<NextPuzzle id='" + puzzle.id + "'>" + puzzle.tiles + "</NextPuzzle>";
        }
        int index = Integer.parseInt(q.get("d")) - 1;
        Puzzle puzzle = index >= 0 && index < puzzles.size() ? puzzles.get(index) : null;
        if (puzzle != null && q.get("a").equals("2"))
            puzzle.scores.put(user, Integer.parseInt(q.get("e")));
        if (puzzle == null || puzzle.scores.isEmpty())
            return ErrorMessage("No scores for this puzzle");
        StringBuilder scores = new StringBuilder();
        for (int score : puzzle.scores.values())
            scores.append(scores.length() > 0 ? "." : "").append(score);
        return String.format("<Scores playercount='%d' isfinished='%d'>%s</Scores>",
                puzzle.scores.size(), now - puzzle.created >= Day ? 1 : 0, scores);
    }

    /** The opponent's record and rating, then the finished games of the two, newest first. */
    private String HeadToHead(String user, String opponent)
    {
        Account other = Player(opponent);
        StringBuilder sb = new StringBuilder(String.format("<HeadToHead opprank='%d' wins='%d' draws='%d' losses='%d'>",
                other.rating, other.wins, other.draws, other.losses));
        List<Game> played = new ArrayList<>();
        for (Game game : games)
            if (game.over && (user.equals(game.white) && opponent.equals(game.black) || user.equals(game.black) && opponent.equals(game.white)))
                played.add(game);
        played.sort(Comparator.comparingLong((Game game) -> game.lastMove).reversed());
        for (Game game : played)
            sb.append(String.format("<Game playerwhite='%s' lastmovedate='%s' whitescore='%d' blackscore='%d' winner='%s'/>",
                    game.white, dates.format(game.lastMove), game.whiteScore, game.blackScore, Winner(game)));
        return sb.append("</HeadToHead>").toString();
    }

    /** Players of the language with a ranked game, best rating first. */
    private String Leaderboard(int language)
    {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Account> entry : accounts.entrySet())
        {
            Account a = entry.getValue();
            if (a.language == language && a.wins + a.draws + a.losses > 0)
                names.add(entry.getKey());
        }
        names.sort(Comparator.comparingInt((String name) -> accounts.get(name).rating).reversed());
        StringBuilder sb = new StringBuilder("<Leaderboard>");
        for (String name : names)
        {
            Account a = accounts.get(name);
            sb.append(String.format("<user u='%s' r='%d' w='%d' l='%d' x='0' />", name, a.rating, a.wins, a.losses));
        }
        return sb.append("</Leaderboard>").toString();
    }

    private static String ErrorMessage(String text)
    {
        return "<ErrorMessage>" + text + "</ErrorMessage>";
    }

    private static String Decode(String value)
    {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String Md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
