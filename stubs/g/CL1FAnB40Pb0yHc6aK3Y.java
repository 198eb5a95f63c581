// Stands in for OkHttp's Call under the shrunk name the app uses; wraps okhttp3.Call.
package g;

import java.io.IOException;

public class CL1FAnB40Pb0yHc6aK3Y {
    public final yPt47Cfhe8cYfR2cvaoQ client;
    public final okhttp3.Call call;

    public CL1FAnB40Pb0yHc6aK3Y(yPt47Cfhe8cYfR2cvaoQ client, okhttp3.Call call) {
        this.client = client;
        this.call = call;
    }

    // Executes the call; while it runs it is listed in the dispatcher's running synchronous calls
    public tKiYDOEArnyZUwtztbhs b() throws IOException {
        synchronized (client.a) {
            client.a.f.add(this);
        }
        try {
            return new tKiYDOEArnyZUwtztbhs(call.execute());
        } finally {
            synchronized (client.a) {
                client.a.f.remove(this);
            }
        }
    }

    // Cancels the call
    public void a() {
        call.cancel();
    }

    // A queued asynchronous call. The app only runs calls with b(), so none is ever made and the
    // dispatcher's d and e queues stay empty.
    public static class tFDoBxeSTk5DAGPhfp2s {
        // The call it runs
        public CL1FAnB40Pb0yHc6aK3Y call;
    }
}
