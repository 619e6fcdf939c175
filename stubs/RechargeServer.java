// Stand-in for the recharge server, which can't be had here: a small working replacement on the JDK's HTTP
// server, with its users and banks from stubs/data.txt. The UPI gateway (gateway.aspx) is only a plain stand-in:
// a transaction it opens stays Pending (unpaid) until a test's own call settles it.
// Start: java stubs/RechargeServer.java   (from the project's root; listens on localhost:8080)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RechargeServer {
    static final int PORT = 8080;
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String[]> banks = new LinkedHashMap<>(); // id -> {accountNo, name}
    static final List<String> paymentRequests = new ArrayList<>();
    static final Map<String, String[]> transactions = new HashMap<>(); // requestid -> {status, trnid, amount, date}

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/data.txt");
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+", 4);
            if (f[0].equals("user")) {
                passwords.put(f[1], f[2]);
            } else if (f[0].equals("bank")) {
                banks.put(f[1], new String[] {f[2], f[3]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/getbanks.aspx", e -> reply(e, "text/xml", getBanks(query(e))));
        server.createContext("/updatepayment.aspx", e -> reply(e, "text/xml", updatePayment(query(e))));
        server.createContext("/updategatewaytrn.aspx", e -> reply(e, "text/xml", gatewayStatus(query(e))));
        server.createContext("/gateway.aspx", e -> reply(e, "text/html", gateway(query(e))));
        server.start();
        System.out.println("Recharge server stand-in on http://localhost:" + PORT + "/");
    }

    static boolean knownUser(Map<String, String> q) {
        String password = passwords.get(q.getOrDefault("UserName", ""));
        return password != null && password.equals(q.get("Password"));
    }

    static String getBanks(Map<String, String> q) {
        StringBuilder xml = new StringBuilder("<NewDataSet>");
        if (knownUser(q)) {
            banks.forEach((id, bank) -> xml.append("<Recharge><Id>").append(id).append("</Id><Bank>").append(esc(bank[1]))
                    .append("</Bank><AccountNo>").append(bank[0]).append("</AccountNo></Recharge>"));
        }
        return xml.append("</NewDataSet>").toString();
    }

    static synchronized String updatePayment(Map<String, String> q) {
        String[] bank = banks.get(q.getOrDefault("bankid", ""));
        String amount = q.getOrDefault("amount", "");
        String refno = q.getOrDefault("refno", "").trim();
        if (!knownUser(q)) {
            return data("Failure", "Invalid user name or password");
        } else if (bank == null) {
            return data("Failure", "Unknown bank");
        } else if (!amount.matches("\\d+(\\.\\d+)?") || new BigDecimal(amount).signum() <= 0) {
            return data("Failure", "Amount must be a positive number");
        } else if (refno.isEmpty()) {
            return data("Failure", "Reference no is required");
        }
        String record = "payment request " + (paymentRequests.size() + 1) + ": amount " + amount + " by "
                + q.get("mode") + " to " + bank[1] + " " + bank[0] + " (bank id " + q.get("bankid") + "), balance "
                + q.get("balancetype")
                + ", reference no " + refno + ", remarks " + q.getOrDefault("message", "");
        paymentRequests.add(record);
        System.out.println(q.get("UserName") + ": " + record);
        return data("Success", "Recorded " + record);
    }

    static synchronized String gatewayStatus(Map<String, String> q) {
        String[] t = transactions.get(q.getOrDefault("requestid", ""));
        if (t == null) {
            return data("Error", "Unknown request id " + q.getOrDefault("requestid", ""));
        }
        String message = t[0].equals("Success") ? "Payment received" : t[0].equals("Failure") ? "Payment failed" : "Payment pending";
        return "<data><status>" + t[0] + "</status><message>" + message + "</message><trnid>" + t[1]
                + "</trnid><trnamt>" + t[2] + "</trnamt><trndate>" + t[3] + "</trndate></data>";
    }

    static synchronized String gateway(Map<String, String> q) {
        String id = q.getOrDefault("requestid", "");
        String status = q.get("status");
        String now = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        if (status != null) { // settling: only a test's own call does this
            String[] t = transactions.get(id);
            if (t == null || !(status.equals("Success") || status.equals("Failure"))) {
                return "<p>Cannot settle " + esc(id) + "</p>";
            }
            t[0] = status;
            t[3] = now;
            return "<p>" + esc(id) + " settled: " + status + "</p>";
        }
        String amount = q.getOrDefault("amount", "");
        if (id.isEmpty() || !amount.matches("\\d+(\\.\\d+)?")) {
            return "<p>requestid and amount are required</p>";
        }
        // a page loaded again shows the same transaction; it is not opened anew
        String[] t = transactions.computeIfAbsent(id, k -> new String[] {"Pending", "UPI" + (transactions.size() + 1001), amount, now});
        return "<html><body><h3>UPI Gateway</h3><p>Request " + esc(id) + ": &#8377; " + t[2] + " " + t[0] + "</p>"
                + "<button onclick=\"Interface.paymentResponse('" + t[0] + "','" + esc(id) + "','" + t[1]
                + "')\">Check status</button></body></html>";
    }

    static String data(String status, String message) {
        return "<data><status>" + status + "</status><message>" + esc(message) + "</message></data>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void reply(HttpExchange e, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        e.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }
}
