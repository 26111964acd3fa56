/*
 * Stand-in for the company's order server, which can't be had here. It speaks the protocol that
 * the app's TransmitDataActivity speaks, checks everything it is sent, answers N to a request that
 * is wrong, and prints each order that it accepts on its standard output. Start it by hand:
 *
 *     java stubs/OrderServer.java <port> <user> <password>
 *
 * Over one connection: a line "1 LOGIN <user> <password>" answered 00 (accepted), 01 (version not
 * 1), 02 (command not LOGIN), 03 (a parameter missing) or 04 (wrong user or password); then
 * requests "DATA <n>" followed by exactly n characters, each answered "DATA <m>" and m characters,
 * or a line 03 (no length) or 05 (data it did not expect); QUIT ends.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class OrderServer {

    /** Every record starts with these fields; requests carry status Q, answers Y or N. */
    static final String[] COMMON = {"date:8", "time:6", "type:2", "status:1"};

    /** Each request type's fields after COMMON, as the app's ...Request classes lay them out. */
    static final Map<String, String[]> REQUESTS = Map.of(
            "SS", new String[] {"unit_id:12", "prog_id:8", "prog_ver:5"},
            "XS", new String[] {"sess_id:10", "xfer_type:8", "customer:8", "taker:5", "fax:10", "email:80", "po:13"},
            "XT", new String[] {"xfer_id:10", "rec_id:6", "rec_date:8", "rec_time:6", "qty:6", "part:16"},
            "XE", new String[] {"xfer_id:10", "recs:6"},
            "SE", new String[] {"sess_id:10"});

    /** The field that each answer carries after COMMON, as the ...Response classes lay them out. */
    static final Map<String, String> RESPONSES = Map.of(
            "SS", "sess_id:10", "XS", "xfer_id:10", "XT", "rec_id:6", "XE", "", "SE", "");

    static final AtomicLong ids = new AtomicLong();

    /** An order whose transfer is open: its XS record and the XT records received so far. */
    record Transfer(Map<String, String> header, List<Map<String, String>> lines) {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/OrderServer.java <port> <user> <password>");
            System.exit(2);
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Order server listening on port " + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, args[1], args[2])).start();
            }
        }
    }

    static void serve(Socket socket, String user, String password) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            String answer = login(in.readLine(), user, password);
            send(out, answer + "\n");
            if (!answer.equals("00"))
                return;
            Set<String> sessions = new HashSet<>();
            Map<String, Transfer> transfers = new HashMap<>();
            String line;
            while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("QUIT")) {
                String[] words = line.trim().split("\\s+");
                if (!words[0].equalsIgnoreCase("DATA")) {
                    send(out, "05\n");
                    continue;
                }
                int length;
                try {
                    length = Integer.parseInt(words[1]);
                } catch (RuntimeException e) {
                    length = -1;
                }
                if (words.length != 2 || length < 0) {
                    send(out, "03\n");
                    continue;
                }
                char[] data = new char[length];
                for (int read = 0, n; read < length; read += n)
                    if ((n = in.read(data, read, length - read)) < 0)
                        return;
                Map<String, String> request = parse(new String(data));
                if (request == null) {
                    send(out, "05\n");
                    continue;
                }
                String reply = answer(request, sessions, transfers);
                send(out, "DATA " + reply.length() + "\n" + reply);
            }
        } catch (IOException e) {
            System.err.println("Connection failed: " + e.getMessage());
        }
    }

    static String login(String line, String user, String password) {
        String[] words = line == null ? new String[0] : line.trim().split("\\s+");
        if (words.length < 1 || !words[0].equals("1"))
            return "01";
        if (words.length < 2 || !words[1].equalsIgnoreCase("LOGIN"))
            return "02";
        if (words.length < 4)
            return "03";
        return words[2].equals(user) && words[3].equals(password) ? "00" : "04";
    }

    /** The request's fields by name, trimmed; null when its type is unknown or its length wrong. */
    static Map<String, String> parse(String data) {
        String[] fields = data.length() < 17 ? null : REQUESTS.get(data.substring(14, 16));
        if (fields == null)
            return null;
        Map<String, String> record = new LinkedHashMap<>();
        int offset = 0;
        for (String[] part : List.of(COMMON, fields)) {
            for (String field : part) {
                String[] nameLength = field.split(":");
                int end = offset + Integer.parseInt(nameLength[1]);
                if (end > data.length())
                    return null;
                record.put(nameLength[0], data.substring(offset, end).trim());
                offset = end;
            }
        }
        return offset == data.length() ? record : null;
    }

    /** Carries out one request and lays out its answer. */
    static String answer(Map<String, String> request, Set<String> sessions, Map<String, Transfer> transfers) {
        String type = request.get("type");
        String value = "";
        boolean ok = "Q".equals(request.get("status"));
        Transfer transfer = transfers.get(request.get("xfer_id"));
        if (ok) {
            switch (type) {
            case "SS":
                value = String.valueOf(ids.incrementAndGet());
                sessions.add(value);
                break;
            case "XS":
                ok = sessions.contains(request.get("sess_id"));
                if (ok) {
                    value = String.valueOf(ids.incrementAndGet());
                    transfers.put(value, new Transfer(request, new ArrayList<>()));
                }
                break;
            case "XT":
                value = request.get("rec_id");
                ok = transfer != null && value.equals(String.format("%06d", transfer.lines().size()))
                        && request.get("qty").matches("[0-9]+");
                if (ok)
                    transfer.lines().add(request);
                break;
            case "XE":
                ok = transfer != null && request.get("recs").equals(String.format("%06d", transfer.lines().size()));
                if (ok) {
                    transfers.remove(request.get("xfer_id"));
                    print(transfer);
                }
                break;
            default: // SE
                ok = sessions.remove(request.get("sess_id"));
            }
        }
        Date now = new Date();
        StringBuilder reply = new StringBuilder()
                .append(new SimpleDateFormat("yyyyMMdd").format(now))
                .append(new SimpleDateFormat("HHmmss").format(now))
                .append(type)
                .append(ok ? "Y" : "N");
        String field = RESPONSES.get(type);
        if (!field.isEmpty())
            reply.append(String.format("%-" + field.split(":")[1] + "s", value));
        return reply.toString();
    }

    static void print(Transfer transfer) {
        Map<String, String> h = transfer.header();
        StringBuilder order = new StringBuilder(String.format("ORDER po=%s customer=%s taker=%s fax=%s email=%s%n",
                h.get("po"), h.get("customer"), h.get("taker"), h.get("fax"), h.get("email")));
        for (Map<String, String> line : transfer.lines())
            order.append(String.format("  LINE part=%s qty=%d date=%s time=%s%n", line.get("part"),
                    Long.parseLong(line.get("qty")), line.get("rec_date"), line.get("rec_time")));
        synchronized (System.out) {
            System.out.print(order);
            System.out.flush();
        }
    }

    static void send(Writer out, String text) throws IOException {
        out.write(text);
        out.flush();
    }
}
