/*
 * Stand-in for the mail server, which can't be had here: a small JDK-only HTTP/1.1 server that
 * follows the app's login contract (captcha image, login API, mail home and logout). It answers
 * one connection at a time and closes it after each answer; header names go out as written
 * ("Set-Cookie"), as the app's header look-ups expect.
 * Start: java stubs/MailServer.java [port] [accounts file]; port 0 picks a free one, and the
 * base URL it serves is printed. Accounts come from stubs/accounts.txt ("user@domain password").
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class MailServer {
    static final int MAX_FAILURES = 3;
    static final String LOGIN_PAGE = "/webmail/html5/login.do";
    // Seven-segment digits: bit n lights SEGMENTS[n] (top, upper right, lower right, bottom,
    // lower left, upper left, middle), each {x, y, width, height} in a 12x22 cell.
    static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    static final int[][] SEGMENTS = {{0, 0, 12, 3}, {9, 0, 3, 11}, {9, 11, 3, 11}, {0, 19, 12, 3},
            {0, 11, 3, 11}, {0, 0, 3, 11}, {0, 10, 12, 3}};

    private final ServerSocket socket;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> mailSessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * One request: the target as sent, header names in lower case, and the body.
     */
    static class Exchange {
        String target;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        OutputStream output;
    }

    public MailServer(int port, Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !line.startsWith("#")) {
                accounts.put(fields[0], fields[1]);
            }
        }
        System.setProperty("java.awt.headless", "true");
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "mail-server").start();
    }

    public String baseUrl() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        socket.close();
    }

    /**
     * The code that the captcha session named by a "JSESSIONID=…;" cookie holds.
     */
    public String captchaCode(String sessionCookie) {
        return captchas.get(sessionCookie.replaceAll("JSESSIONID=|;", ""));
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                // An accept still blocked when stop() closed the socket may yet take a connection:
                // it is dropped unanswered.
                if (socket.isClosed()) {
                    return;
                }
                client.setSoTimeout(10 * 1000);
                Exchange exchange = new Exchange();
                InputStream input = client.getInputStream();
                exchange.target = readLine(input).split(" ")[1];
                for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
                    int colon = line.indexOf(':');
                    exchange.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                exchange.body = input.readNBytes(Integer.parseInt(exchange.headers.getOrDefault("content-length", "0")));
                exchange.output = client.getOutputStream();
                handle(exchange);
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    System.err.println("mail-server: " + e);
                }
            }
        }
    }

    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = input.read(); c != '\n'; c = input.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void handle(Exchange exchange) throws IOException {
        // The app's URLs hold "//webmail": slashes are collapsed before the path is matched.
        String path = exchange.target.replaceAll("[?#].*", "").replaceAll("/+", "/");
        switch (path) {
            case "/webmail/common/validatecode.do":
                captcha(exchange);
                break;
            case "/webmail/login/loginapi.do":
                login(exchange);
                break;
            case "/webmail/home.do":
                home(exchange);
                break;
            case "/webmail/logout.do":
                mailSessions.remove(cookie(exchange, "MAILSESSION"));
                send(exchange, "302 Found", "Location: " + LOGIN_PAGE, "text/plain", new byte[0]);
                break;
            case LOGIN_PAGE:
                send(exchange, "200 OK", null, "text/html", "<html><body><p>请登录</p></body></html>".getBytes(StandardCharsets.UTF_8));
                break;
            default:
                send(exchange, "404 Not Found", null, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void captcha(Exchange exchange) throws IOException {
        String sessionId = token();
        StringBuilder code = new StringBuilder();
        BufferedImage image = new BufferedImage(64, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 64, 30);
        graphics.setColor(new Color(0x1E, 0x3A, 0x8A));
        for (int i = 0; i < 4; i++) {
            int digit = random.nextInt(10);
            code.append(digit);
            for (int s = 0; s < SEGMENTS.length; s++) {
                if ((DIGITS[digit] & (1 << s)) != 0) {
                    int[] r = SEGMENTS[s];
                    graphics.fillRect(4 + i * 15 + r[0], 4 + r[1], r[2], r[3]);
                }
            }
        }
        graphics.dispose();
        captchas.put(sessionId, code.toString());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "200 OK", "Set-Cookie: JSESSIONID=" + sessionId + "; Path=/", "image/png", png.toByteArray());
    }

    private void login(Exchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String account = form.get("userName") + "@" + form.get("domain");
        if (failures.getOrDefault(account, 0) >= MAX_FAILURES) {
            String verifyCode = form.get("verifyCode");
            if (verifyCode == null) {
                result(exchange, "VERIFY_CODE_REQUIRED");
                return;
            }
            // A code answers once, right or wrong.
            if (!verifyCode.equalsIgnoreCase(captchas.remove(cookie(exchange, "JSESSIONID")))) {
                result(exchange, "VERIFY_CODE_ERROR");
                return;
            }
        }
        if (!accounts.containsKey(account) || !accounts.get(account).equals(form.get("password"))) {
            failures.merge(account, 1, Integer::sum);
            result(exchange, "PASSWORD_ERROR");
            return;
        }
        failures.remove(account);
        String sessionId = token();
        mailSessions.put(sessionId, account);
        String home = "http://" + exchange.headers.get("host") + "/webmail/home.do";
        send(exchange, "200 OK", "Set-Cookie: MAILSESSION=" + sessionId + "; Path=/", "application/json", ("{\"resultCode\":\"\",\"url\":\"" + home + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void home(Exchange exchange) throws IOException {
        String account = mailSessions.get(cookie(exchange, "MAILSESSION"));
        if (account == null) {
            send(exchange, "302 Found", "Location: " + LOGIN_PAGE, "text/plain", new byte[0]);
            return;
        }
        String page = "<html><body><p>收件箱：" + account + "</p><a href=\"/webmail/logout.do\">退出</a></body></html>";
        send(exchange, "200 OK", null, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private void result(Exchange exchange, String resultCode) throws IOException {
        send(exchange, "200 OK", null, "application/json", ("{\"resultCode\":\"" + resultCode + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the answer and ends the exchange; header, when not null, is one more header line.
     */
    private static void send(Exchange exchange, String status, String header, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n" + (header == null ? "" : header + "\r\n") + "\r\n";
        exchange.output.write(head.getBytes(StandardCharsets.UTF_8));
        exchange.output.write(body);
        exchange.output.flush();
    }

    /**
     * The named cookie's value, or "" when the request has none.
     */
    private static String cookie(Exchange exchange, String name) {
        for (String part : exchange.headers.getOrDefault("cookie", "").split(";")) {
            if (part.trim().startsWith(name + "=")) {
                return part.trim().substring(name.length() + 1);
            }
        }
        return "";
    }

    private String token() {
        StringBuilder token = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 24; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path accountsFile = Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.out.println(new MailServer(port, accountsFile).baseUrl());
    }
}
