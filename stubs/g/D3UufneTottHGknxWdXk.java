// Stands in for OkHttp's Dispatcher under the shrunk name the app uses: the calls of one client.
// Guarded by the dispatcher itself.
package g;

import java.util.ArrayDeque;
import java.util.Deque;

public class D3UufneTottHGknxWdXk {
    // Ready and running asynchronous calls
    public final Deque<CL1FAnB40Pb0yHc6aK3Y.tFDoBxeSTk5DAGPhfp2s> d = new ArrayDeque<>();
    public final Deque<CL1FAnB40Pb0yHc6aK3Y.tFDoBxeSTk5DAGPhfp2s> e = new ArrayDeque<>();
    // Running synchronous calls
    public final Deque<CL1FAnB40Pb0yHc6aK3Y> f = new ArrayDeque<>();
}
