/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.logging;

/** Every log goes to standard error. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                System.err.println(level + " " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            private String fill(String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                int at;
                while ((at = format.indexOf("{}", from)) >= 0 && args != null && i < args.length) {
                    sb.append(format, from, at).append(args[i++]);
                    from = at + 2;
                }
                return sb.append(format.substring(from)).toString();
            }

            public void info(String msg) { out("INFO", msg, null); }
            public void info(String format, Object... args) { out("INFO", fill(format, args), lastThrowable(args)); }
            // Debug output is always dropped in this stub, and isDebugEnabled always gives false,
            // whereas the platform's log writes debug messages whenever its configured level
            // allows them.
            public void debug(String msg) { }
            public void debug(String format, Object... args) { }
            public void warn(String msg) { out("WARN", msg, null); }
            public void warn(String format, Object... args) { out("WARN", fill(format, args), lastThrowable(args)); }
            public void error(String msg) { out("ERROR", msg, null); }
            public void error(Throwable t) { out("ERROR", String.valueOf(t), t); }
            public void error(String msg, Throwable t) { out("ERROR", msg, t); }
            public void error(String format, Object... args) { out("ERROR", fill(format, args), lastThrowable(args)); }
            public boolean isDebugEnabled() { return false; }
            public boolean isInfoEnabled() { return true; }
        };
    }

    private static Throwable lastThrowable(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
