/* Stand-in for the platform's kd.bos.algox.AlgoX: the entry to AlgoX jobs. */
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name, String title) {
        return new JobSession(name);
    }
}
