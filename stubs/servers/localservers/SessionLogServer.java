package localservers;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the session-log server that KaSessionLogs posts to. It recomputes each post's
 * hash (md5 over md5(uid), appName, flight, log, uid and version), keeps the accepted logs in
 * order and answers {"status":"ok"}, or Error::0000003 for a wrong hash.
 */
public class SessionLogServer extends LocalHttpServer {
    public final List<HashMap<String, String>> logs = new CopyOnWriteArrayList<HashMap<String, String>>();

    public SessionLogServer() throws IOException {
        super();
    }

    @Override
    protected Answer answer(String path, HashMap<String, String> form) {
        String uid = form.get("uid");
        String expected = KaServerUtils.md5(new ArrayList<String>(Arrays.asList(KaServerUtils.md5(String.valueOf(uid)),
                form.get("appName"), form.get("flight"), form.get("log"), uid, form.get("version"))));
        if (!expected.equals(form.get("hash"))) {
            return new Answer(200, "Error::0000003");
        }
        logs.add(form);
        return new Answer(200, "{\"status\":\"ok\"}");
    }
}
