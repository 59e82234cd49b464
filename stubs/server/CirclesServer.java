// Stands in for the circles server: both servlets the app posts to (account and data), in memory, on loopback.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Requests and answers are the byte layouts of DataSyncTask, each followed by the 16-byte MD5 of
 * the bytes before it.
 * Run: java -cp stubs/server CirclesServer [port] (or -Dcircles.port=N; 0 picks a free port).
 */
public class CirclesServer {
    static final String ACCOUNT_PATH = "/servlets/VCirclesAccountManager";
    static final String DATA_PATH = "/servlets/VCirclesDataManager";
    // appended to the lower-case circle name before the digest of the invitation code
    static final String CODE_SALT = "wir2jufimo";
    static final int LAST = 20;

    static class Account {
        String username;
        String password;
        List<Circle> circles = new ArrayList<Circle>();
        // short profile, from the uploaded profile
        int birthTime;
        byte gender;
        String location = "";
        float weight;
        float height;
        byte[] photo;
        String photoType;
        // the latest section of each kind that Upload Profile sent, by section header
        Map<Integer, byte[]> uploaded = new TreeMap<Integer, byte[]>();
    }

    static class Circle {
        String name;
        String country;
        boolean isPublic;
        boolean allowExternal;
        Account admin;
        List<Account> members = new ArrayList<Account>();
    }

    static class Message {
        Account from;
        Account to; // null: the circle's noticeboard
        Circle circle;
        String text;
        int time;
        boolean delivered;
    }

    static class Answer {
        String message;
        boolean success;
        Map<Integer, byte[]> items = new LinkedHashMap<Integer, byte[]>();

        Answer(String message, boolean success) {
            this.message = message;
            this.success = success;
        }

        Answer item(int id, byte[] data) {
            items.put(id, data);
            return this;
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(o);
            out.writeUTF(message);
            out.writeBoolean(success);
            out.writeByte(items.size());
            for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
                out.writeByte(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            out.write(md5(o.toByteArray()));
            return o.toByteArray();
        }
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Circle> circles = new TreeMap<String, Circle>(); // by lower-case name
    private final List<Message> messages = new ArrayList<Message>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("circles.port", 8080);
        CirclesServer s = new CirclesServer();
        s.start(port);
        System.out.println("Circles server stand-in listening on http://localhost:" + s.getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ACCOUNT_PATH, handler(false));
        server.createContext(DATA_PATH, handler(true));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private HttpHandler handler(final boolean dataServlet) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                int status = 200;
                byte[] reply = new byte[0];
                byte[] payload = checkDigest(readAll(ex.getRequestBody()));
                if (!"POST".equals(ex.getRequestMethod())) {
                    status = 405;
                } else if (payload == null) {
                    status = 400;
                    System.out.println("refused: digest does not match");
                } else {
                    try {
                        Answer a;
                        synchronized (CirclesServer.this) {
                            a = dataServlet ? dataRequest(payload) : accountRequest(payload);
                        }
                        System.out.println((dataServlet ? "data: " : "account: ") + a.message);
                        reply = a.toBytes();
                    } catch (IOException e) {
                        status = 400;
                        System.out.println("refused: malformed request " + e);
                    }
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
                OutputStream os = ex.getResponseBody();
                os.write(reply);
                os.close();
            }
        };
    }

    // ---- the account servlet: request codes 1-15 of VCircleController

    Answer accountRequest(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        in.readUTF(); // app version
        in.readUTF(); // weight unit
        in.readUTF(); // language
        int components = in.readByte();
        Answer answer = new Answer("Empty request", false);
        for (int i = 0; i < components; i++) {
            byte code = in.readByte();
            byte[] component = new byte[in.readInt()];
            in.readFully(component);
            answer = accountCommand(code, new DataInputStream(new ByteArrayInputStream(component)));
        }
        return answer;
    }

    private Answer accountCommand(byte code, DataInputStream in) throws IOException {
        String username = in.readUTF();
        String password = in.readUTF();
        switch (code) {
            case 1:
                return createCircle(username, password, in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean(), in.readBoolean());
            case 2:
                return joinCircle(username, password, in.readUTF(), in.readUTF());
            case 4:
                return members(username, password, in.readUTF(), false);
            case 5:
                return members(username, password, in.readUTF(), true);
            case 6:
                return sendMessage(username, password, in.readUTF(), in.readUTF());
            case 7:
            case 8:
            case 13:
            case 15:
                return messageList(username, password, code);
            case 9:
                return publicCircles(in.readUTF(), in.readUTF());
            case 10:
                return photo(in.readUTF());
            case 11: {
                String type = in.readUTF();
                byte[] photo = new byte[in.readInt()];
                in.readFully(photo);
                return uploadPhoto(username, password, type, photo);
            }
            case 12:
                return postNotice(username, password, in.readUTF());
            case 14:
                return communities();
            default:
                return new Answer("Unknown request " + code, false);
        }
    }

    private Account login(String username, String password) {
        Account a = accounts.get(username);
        return (a != null && a.password.equals(password)) ? a : null;
    }

    private static Answer refused() {
        return new Answer("Wrong username or password.", false);
    }

    /** The account, created when new; null when the name is taken with another password. */
    private Account account(String username, String password) {
        Account a = accounts.get(username);
        if (a == null) {
            a = new Account();
            a.username = username;
            a.password = password;
            accounts.put(username, a);
        }
        return a.password.equals(password) ? a : null;
    }

    private static void join(Circle c, Account a) {
        if (!c.members.contains(a)) {
            c.members.add(a);
            a.circles.add(c);
        }
    }

    Answer createCircle(String username, String password, String name, String adminName, String country, boolean isPublic, boolean allowExternal) {
        if (circles.containsKey(name.toLowerCase())) {
            return new Answer("The V-Circle name \"" + name + "\" is already taken.", false);
        }
        if (accounts.containsKey(adminName) && login(adminName, password) == null) {
            return new Answer("The admin username " + adminName + " is already taken.", false);
        }
        if (accounts.containsKey(username) && login(username, password) == null) {
            return refused();
        }
        Circle c = new Circle();
        c.name = name;
        c.country = country;
        c.isPublic = isPublic;
        c.allowExternal = allowExternal;
        c.admin = account(adminName, password);
        join(c, c.admin);
        join(c, account(username, password));
        circles.put(name.toLowerCase(), c);
        return new Answer("V-Circle \"" + name + "\" created with admin " + adminName + "; " + username + " joined.", true);
    }

    /** The code that the invitation SMS carries (VCircleController.buildMessageText). */
    static String inviteCode(String circle) {
        byte[] d = md5((circle.toLowerCase() + CODE_SALT).getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.substring(0, 5);
    }

    Answer joinCircle(String username, String password, String name, String code) {
        Circle c = circles.get(name.toLowerCase());
        if (c == null) {
            return new Answer("No V-Circle named \"" + name + "\".", false);
        }
        if (code.equals("") ? !c.isPublic : !code.toLowerCase().equals(inviteCode(c.name))) {
            return new Answer("Wrong V-Circle code for \"" + c.name + "\".", false);
        }
        Account a = account(username, password);
        if (a == null) {
            return refused();
        }
        join(c, a);
        return new Answer(username + " joined V-Circle \"" + c.name + "\".", true);
    }

    Answer members(String username, String password, String name, boolean publicList) throws IOException {
        Circle c = circles.get(name.toLowerCase());
        if (c == null) {
            return new Answer("No V-Circle named \"" + name + "\".", false);
        }
        if (publicList && !c.isPublic) {
            return new Answer("\"" + c.name + "\" is not a public V-Circle.", false);
        }
        if (!publicList) {
            Account a = login(username, password);
            if (a == null) {
                return refused();
            }
            if (!c.members.contains(a)) {
                return new Answer("You are not a member of \"" + c.name + "\".", false);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(o);
        out.writeInt(c.members.size());
        for (Account m : c.members) {
            out.writeUTF(m.username);
            out.writeInt(age(m.birthTime));
            out.writeByte(m.gender);
            out.writeUTF(m.location);
            out.writeFloat(m.weight);
            out.writeFloat(m.height);
            out.writeBoolean(m.photo != null);
        }
        return new Answer(c.members.size() + " members", true).item(51, o.toByteArray());
    }

    /** Whole years since the birth time (seconds), 0 when none was given. */
    static int age(int birthTime) {
        if (birthTime == 0) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(new Date(birthTime * 1000L));
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // one year less while this year's birthday is still ahead
        if (now.get(Calendar.MONTH) * 32 + now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.MONTH) * 32 + birth.get(Calendar.DAY_OF_MONTH)) {
            years--;
        }
        return years;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    Answer sendMessage(String username, String password, String toName, String text) {
        Account from = login(username, password);
        if (from == null) {
            return refused();
        }
        Account to = accounts.get(toName);
        if (to == null) {
            return new Answer("No member named " + toName + ".", false);
        }
        Circle shared = null;
        boolean external = false;
        for (Circle c : to.circles) {
            if (shared == null && c.members.contains(from)) {
                shared = c;
            }
            external |= c.allowExternal;
        }
        if (shared == null && !external) {
            return new Answer(toName + " takes messages from their V-Circles only.", false);
        }
        Message m = new Message();
        m.from = from;
        m.to = to;
        m.circle = shared != null ? shared : (from.circles.isEmpty() ? null : from.circles.get(0));
        m.text = text;
        m.time = now();
        messages.add(m);
        return new Answer("Message sent to " + toName + ".", true);
    }

    Answer postNotice(String username, String password, String text) {
        Account from = login(username, password);
        if (from == null) {
            return refused();
        }
        if (from.circles.isEmpty()) {
            return new Answer("You are not a member of a V-Circle.", false);
        }
        StringBuilder names = new StringBuilder();
        for (Circle c : from.circles) {
            Message m = new Message();
            m.from = from;
            m.circle = c;
            m.text = text;
            m.time = now();
            messages.add(m);
            names.append(names.length() == 0 ? "" : ", ").append(c.name);
        }
        return new Answer("Message left on the noticeboard of " + names + ".", true);
    }

    /** 7 new, 8 last received, 13 last sent, 15 noticeboard; newest first. */
    Answer messageList(String username, String password, byte code) throws IOException {
        Account me = login(username, password);
        if (me == null) {
            return refused();
        }
        List<Message> list = new ArrayList<Message>();
        for (int i = messages.size() - 1; i >= 0 && (code == 7 || list.size() < LAST); i--) {
            Message m = messages.get(i);
            boolean take;
            if (code == 7) {
                take = m.to == me && !m.delivered;
            } else if (code == 8) {
                take = m.to == me;
            } else if (code == 13) {
                take = m.from == me;
            } else {
                take = m.to == null && me.circles.contains(m.circle);
            }
            if (take) {
                list.add(m);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(o);
        out.writeInt(list.size());
        for (Message m : list) {
            if (m.to == me) {
                m.delivered = true;
            }
            // the other party: the recipient in the sent list, otherwise the sender
            out.writeUTF(code == 13 ? (m.to == null ? "Noticeboard" : m.to.username) : m.from.username);
            out.writeUTF(m.text);
            out.writeInt(m.time);
            out.writeUTF(m.circle == null ? "" : m.circle.name);
        }
        return new Answer(list.size() + " messages", true).item(52, o.toByteArray());
    }

    /** Group key of a public circle: the first letter of its name. */
    private static String group(Circle c) {
        return c.name.substring(0, 1).toUpperCase();
    }

    Answer publicCircles(String country, String groupKey) throws IOException {
        List<Circle> list = new ArrayList<Circle>();
        for (Circle c : circles.values()) {
            if (c.isPublic && (country.equals("all") || country.equals(c.country))
                    && (groupKey.equals("all") || groupKey.equals(group(c)))) {
                list.add(c);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(o);
        out.writeInt(list.size());
        for (Circle c : list) {
            out.writeUTF(c.name);
            out.writeInt(c.members.size());
            out.writeUTF(c.country);
        }
        return new Answer(list.size() + " V-Circles", true).item(53, o.toByteArray());
    }

    /** The communities: all public circles, then one group for each first letter in use. */
    Answer communities() throws IOException {
        TreeSet<String> groups = new TreeSet<String>();
        for (Circle c : circles.values()) {
            if (c.isPublic) {
                groups.add(group(c));
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(o);
        out.writeInt(groups.size() + 1);
        out.writeUTF("all");
        out.writeUTF("All V-Circles");
        for (String g : groups) {
            out.writeUTF(g);
            out.writeUTF("V-Circles " + g + "...");
        }
        return new Answer((groups.size() + 1) + " groups", true).item(55, o.toByteArray());
    }

    Answer photo(String memberName) {
        Account m = accounts.get(memberName);
        if (m == null || m.photo == null) {
            return new Answer("No photo exists for " + memberName + ".", false);
        }
        return new Answer("Photo of " + memberName, true).item(54, m.photo);
    }

    Answer uploadPhoto(String username, String password, String type, byte[] photo) {
        Account a = login(username, password);
        if (a == null) {
            return refused();
        }
        a.photo = photo;
        a.photoType = type;
        return new Answer("Photo uploaded: " + photo.length + " bytes (" + type + ").", true);
    }

    // ---- the data servlet: Upload Profile

    private static final Map<Integer, String> SECTION_NAMES = new HashMap<Integer, String>();
    static {
        SECTION_NAMES.put(1, "body data records");
        SECTION_NAMES.put(2, "food entries");
        SECTION_NAMES.put(3, "nutrient limits");
        SECTION_NAMES.put(5, "food names");
        SECTION_NAMES.put(6, "activity entries");
        SECTION_NAMES.put(7, "activity limits");
        SECTION_NAMES.put(9, "activity names");
        SECTION_NAMES.put(10, "my foods");
        SECTION_NAMES.put(11, "tracked items");
    }

    Answer dataRequest(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        in.readUTF(); // app version
        for (int n = in.readByte(), i = 0; i < n; i++) {
            in.readUTF(); // database names
        }
        for (int n = in.readByte(), i = 0; i < n; i++) {
            in.readUTF(); // tags
        }
        String username = in.readUTF();
        String password = in.readUTF();
        in.readUTF(); // language
        in.readByte(); // option: 0 profile and diary, 2 foods
        int count = in.readByte();
        Map<Integer, byte[]> sections = new TreeMap<Integer, byte[]>();
        for (int i = 0; i < count; i++) {
            int header = in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            sections.put(header, data);
        }
        Account a = login(username, password);
        if (a == null) {
            return refused();
        }
        StringBuilder stored = new StringBuilder();
        for (Map.Entry<Integer, byte[]> e : sections.entrySet()) {
            int header = e.getKey();
            DataInputStream s = new DataInputStream(new ByteArrayInputStream(e.getValue()));
            if (header == 17) {
                readProfile(a, s);
                stored.append("\nprofile (").append(age(a.birthTime)).append(", ").append(a.location).append(')');
            } else {
                int n = readSection(a, header, s);
                String name = SECTION_NAMES.get(header);
                stored.append('\n').append(n).append(' ').append(name != null ? name : "items of section " + header);
            }
            if (s.available() != 0) {
                throw new IOException("section " + header + " has " + s.available() + " extra bytes");
            }
            a.uploaded.put(header, e.getValue());
        }
        if (sections.isEmpty()) {
            return new Answer("Upload received for " + username + ": nothing new to store.", true);
        }
        return new Answer("Upload stored for " + username + ":" + stored, true);
    }

    /** Profile section (DataSyncTask.buildUserData). */
    private static void readProfile(Account a, DataInputStream s) throws IOException {
        s.readInt(); // date saved
        a.birthTime = s.readInt();
        a.gender = s.readByte();
        s.readByte(); // hair colour
        String town = s.readUTF();
        String country = s.readUTF();
        s.readUTF(); // mobile
        s.readUTF(); // e-mail
        s.readBoolean(); // contact details hidden
        a.location = town.trim().length() == 0 ? country : town.trim() + (country.length() == 0 ? "" : ", " + country);
    }

    /**
     * Reads one section as DataSyncTask writes it and returns its number of entries. The body data
     * rows (section 1) have the layout of UserProfile.measurements: [1] weight kg, [2] height m.
     */
    private static int readSection(Account a, int header, DataInputStream s) throws IOException {
        switch (header) {
            case 1:
            case 3:
            case 7: {
                int n = s.readByte() & 0xff;
                int latestWeight = Integer.MIN_VALUE;
                int latestHeight = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    int id = s.readInt();
                    float[] row = new float[s.readByte() & 0xff];
                    for (int j = 0; j < row.length; j++) {
                        row[j] = s.readFloat();
                    }
                    if (header == 1 && row.length > 1 && row[1] != 0 && id >= latestWeight) {
                        latestWeight = id;
                        a.weight = row[1];
                    }
                    if (header == 1 && row.length > 2 && row[2] != 0 && id >= latestHeight) {
                        latestHeight = id;
                        a.height = row[2];
                    }
                }
                return n;
            }
            case 2:
            case 6: {
                int n = s.readByte() & 0xff;
                for (int i = 0; i < n; i++) {
                    s.readInt(); // group id
                    for (int k = s.readShort(), j = 0; j < k; j++) {
                        s.readFloat(); // ratio
                        s.readFloat(); // scale
                        if (header == 6) {
                            s.readFloat(); // extra
                        }
                        s.readInt(); // unit
                        s.readShort(); // item id
                        s.readByte(); // checked
                    }
                }
                return n;
            }
            case 5:
            case 9: {
                int n = s.readByte() & 0xff;
                for (int i = 0; i < n; i++) {
                    s.readInt();
                    s.readUTF();
                }
                return n;
            }
            case 10: {
                int n = s.readShort();
                for (int i = 0; i < n; i++) {
                    s.readUTF(); // name
                    s.readByte(); // type
                    for (int k = s.readShort(), j = 0; j < k; j++) {
                        s.readShort(); // part id
                        s.readShort(); // part size
                        s.readFloat(); // quantity
                    }
                }
                return n;
            }
            case 11: {
                int n = s.readShort();
                for (int i = 0; i < n; i++) {
                    s.readShort();
                    s.readShort();
                    s.readByte();
                }
                return n;
            }
            default:
                throw new IOException("unknown section " + header);
        }
    }

    // ---- the digest

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request without its digest, or null when the 16 bytes at its end are not its MD5. */
    static byte[] checkDigest(byte[] body) {
        if (body.length < 16) {
            return null;
        }
        byte[] payload = Arrays.copyOf(body, body.length - 16);
        byte[] digest = Arrays.copyOfRange(body, body.length - 16, body.length);
        return MessageDigest.isEqual(md5(payload), digest) ? payload : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            o.write(buf, 0, n);
        }
        return o.toByteArray();
    }
}
