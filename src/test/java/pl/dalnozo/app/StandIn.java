package pl.dalnozo.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/** Starts stubs/server.py on a free loopback port for one test class, and logs the app in. */
final class StandIn extends ExternalResource {
    private final String[] options;
    private Process process;
    private String port = "0";
    String address;

    StandIn(String... options) { this.options = options; }

    @Override protected void before() throws Exception {
        String[] command = new String[3 + options.length];
        command[0] = "python3"; command[1] = "stubs/server.py"; command[2] = port;
        System.arraycopy(options, 0, command, 3, options.length);
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        address = "http://" + line.substring("listening ".length());
        port = address.substring(address.lastIndexOf(':') + 1);
    }

    @Override protected void after() {
        process.destroy();
        try { process.waitFor(); } catch (InterruptedException ignored) {}
    }

    /** Stops the server; start() brings it back on the same port, its data new. */
    void stop() { after(); }

    void start() throws Exception { before(); }

    /** Logs in as the screen does: the server first, then the session that /login answers. */
    Store login(Context context, String login, String password) throws Exception {
        Store store = Store.get(context);
        store.login(address, "", new JSONObject());
        JSONObject session = Network.json(store, "/login", "POST", new JSONObject().put("login", login).put("password", password).toString(), "");
        store.login(address, session.getString("token"), session.getJSONObject("user"));
        return store;
    }
}
