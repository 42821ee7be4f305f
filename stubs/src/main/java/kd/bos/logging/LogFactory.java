// Stand-in for the platform class kd.bos.logging.LogFactory: a log that prints to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                print("INFO", message, args);
            }

            @Override
            public void error(String message) {
                print("ERROR", message);
            }

            @Override
            public void error(String message, Object arg) {
                print("ERROR", message, arg);
            }

            @Override
            public void error(Throwable e) {
                // Only the throwable's string form is printed, with no stack trace, which the
                // platform log records alongside the message.
                print("ERROR", String.valueOf(e));
            }

            private void print(String level, String message, Object... args) {
                for (Object arg : args) {
                    message = message.contains("{}") ? message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))) : message + " " + arg;
                }
                System.err.println(level + " " + owner.getSimpleName() + ": " + message);
            }
        };
    }
}
