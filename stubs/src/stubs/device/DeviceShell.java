// Part of the stand-in device (AdbDevice): a small interpreter of the POSIX shell subset the app
// sends over "shell:" (lists with ; && || and newlines, pipes, if/elif/else/fi, { }, !, variables,
// quoting, simple redirections) and of the device commands it uses (id, getprop/setprop, settings,
// cmd appops, pm, am, grep, sed, head, tail, cat, cp, ...). Commands act on the state kept
// in AdbDevice; nothing is executed on the machine, and only `cp` from a path the device does not
// hold reads a file of the machine (the app's own files, which share the machine under Robolectric).
package stubs.device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interprets each script by splitting it into tokens, parsing them by recursive descent into Node
 * closures for lists, and-or chains, pipelines, if blocks and simple commands, and then running
 * that tree against this one shell, whose variables and last status carry over from one call of
 * run to the next. Every pipeline stage runs to completion before the next one starts, and its
 * whole output becomes the next stage's input. A simple command expands its words and applies its
 * redirections. It is then offered first to a handler registered on the device, and falls back to
 * built-in imitations that read and change the device's maps and sets. A syntax error or exit ends
 * the script.
 */
final class DeviceShell {
    private final AdbDevice device;
    private final Map<String, String> vars = new HashMap<>();
    private final boolean asRoot;
    private int status;

    DeviceShell(AdbDevice device) {
        this(device, false);
    }

    private DeviceShell(AdbDevice device, boolean asRoot) {
        this.device = device;
        this.asRoot = asRoot;
    }

    /** Runs a script and returns what it printed (stdout and stderr, as adb's raw shell merges them). */
    String run(String script) {
        StringBuilder out = new StringBuilder();
        try {
            Parser parser = new Parser(tokens(script));
            Node list = parser.list();
            if (parser.at < parser.tokens.size()) throw new IllegalArgumentException(
                    "syntax error: unexpected '" + parser.tokens.get(parser.at) + "'");
            list.run(this, "", out, out);
        } catch (Exit exit) {
            status = exit.code;
        } catch (IllegalArgumentException syntax) {
            out.append("/system/bin/sh: ").append(syntax.getMessage()).append('\n');
            status = 2;
        }
        return out.toString();
    }

    // ---- syntax ----

    private static final class Exit extends RuntimeException {
        final int code;
        Exit(int code) { super(null, null, false, false); this.code = code; }
    }

    private interface Node {
        int run(DeviceShell shell, String in, StringBuilder out, StringBuilder err);
    }

    private static final List<String> OPERATORS = List.of("&&", "||", ";", "\n", "&", "|", "(", ")");

    /** Words keep their quotes (expanded when run); operators and redirections are their own tokens. */
    private static List<String> tokens(String script) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int i = 0;
        while (i < script.length()) {
            char c = script.charAt(i);
            if (c == '\'' || c == '"') {
                int end = c == '\'' ? script.indexOf('\'', i + 1) : closingQuote(script, i + 1);
                if (end < 0) throw new IllegalArgumentException("syntax error: unterminated quoted string");
                word.append(script, i, end + 1);
                i = end + 1;
            } else if (c == '\\' && i + 1 < script.length()) {
                if (script.charAt(i + 1) != '\n') word.append(script, i, i + 2);
                i += 2;
            } else if (c == '#' && word.length() == 0) {
                while (i < script.length() && script.charAt(i) != '\n') i++;
            } else if (c == ' ' || c == '\t' || c == '\r') {
                flush(word, out);
                i++;
            } else if ((c == '>' || c == '<') || (Character.isDigit(c) && word.length() == 0
                    && i + 1 < script.length() && script.charAt(i + 1) == '>')) {
                flush(word, out);
                int start = i;
                if (Character.isDigit(c)) i++;
                i++;
                if (i < script.length() && (script.charAt(i) == '>' || script.charAt(i) == '&')) i++;
                if (script.charAt(i - 1) == '&') while (i < script.length() && Character.isDigit(script.charAt(i))) i++;
                out.add(script.substring(start, i));
            } else {
                String operator = null;
                for (String candidate : OPERATORS) if (script.startsWith(candidate, i)) { operator = candidate; break; }
                if (operator == null) {
                    word.append(c);
                    i++;
                } else {
                    flush(word, out);
                    out.add(operator);
                    i += operator.length();
                }
            }
        }
        flush(word, out);
        return out;
    }

    private static int closingQuote(String script, int from) {
        for (int i = from; i < script.length(); i++) {
            if (script.charAt(i) == '\\') i++;
            else if (script.charAt(i) == '"') return i;
        }
        return -1;
    }

    private static void flush(StringBuilder word, List<String> out) {
        if (word.length() > 0) out.add(word.toString());
        word.setLength(0);
    }

    private static boolean isOperator(String token) {
        return OPERATORS.contains(token) || token.startsWith(">") || token.startsWith("<")
                || (token.length() > 1 && Character.isDigit(token.charAt(0)) && token.charAt(1) == '>');
    }

    private static final class Parser {
        final List<String> tokens;
        int at;

        Parser(List<String> tokens) { this.tokens = tokens; }

        String peek() { return at < tokens.size() ? tokens.get(at) : null; }

        boolean take(String token) {
            if (!token.equals(peek())) return false;
            at++;
            return true;
        }

        void expect(String token) {
            if (!take(token)) throw new IllegalArgumentException("syntax error: '" + token + "' expected");
        }

        void newlines() { while (take("\n") || take(";")) { } }

        boolean ends(String token) {
            return token == null || token.equals(")") || token.equals("}") || token.equals("then")
                    || token.equals("else") || token.equals("elif") || token.equals("fi");
        }

        Node list() {
            List<Node> items = new ArrayList<>();
            newlines();
            while (!ends(peek())) {
                items.add(andOr());
                // A trailing & only separates commands here, so the item runs to completion in
                // order, unlike POSIX sh, which would start it in the background.
                if (!(take(";") || take("\n") || take("&"))) break;
                newlines();
            }
            return (shell, in, out, err) -> {
                int code = 0;
                for (Node item : items) code = item.run(shell, in, out, err);
                return code;
            };
        }

        Node andOr() {
            Node left = pipeline();
            while ("&&".equals(peek()) || "||".equals(peek())) {
                boolean and = tokens.get(at++).equals("&&");
                while (take("\n")) { }
                Node first = left, second = pipeline();
                left = (shell, in, out, err) -> {
                    int code = first.run(shell, in, out, err);
                    return (code == 0) == and ? second.run(shell, in, out, err) : code;
                };
            }
            return left;
        }

        Node pipeline() {
            boolean negate = take("!");
            List<Node> stages = new ArrayList<>();
            stages.add(command());
            while (take("|")) {
                while (take("\n")) { }
                stages.add(command());
            }
            return (shell, in, out, err) -> {
                String input = in;
                int code = 0;
                for (int i = 0; i < stages.size(); i++) {
                    boolean last = i == stages.size() - 1;
                    StringBuilder stageOut = last ? out : new StringBuilder();
                    code = stages.get(i).run(shell, input, stageOut, err);
                    if (!last) input = stageOut.toString();
                }
                shell.status = negate ? (code == 0 ? 1 : 0) : code;
                return shell.status;
            };
        }

        Node command() {
            String first = peek();
            if (first == null || OPERATORS.contains(first))
                throw new IllegalArgumentException("syntax error: unexpected '" + (first == null ? "end of file" : first) + "'");
            if (take("if")) {
                List<Node[]> branches = new ArrayList<>();
                Node test = list();
                expect("then");
                branches.add(new Node[]{test, list()});
                Node otherwise = null;
                while (true) {
                    if (take("elif")) {
                        Node elifTest = list();
                        expect("then");
                        branches.add(new Node[]{elifTest, list()});
                    } else if (take("else")) {
                        otherwise = list();
                    } else {
                        expect("fi");
                        break;
                    }
                }
                Node fallback = otherwise;
                return (shell, in, out, err) -> {
                    for (Node[] branch : branches) {
                        if (branch[0].run(shell, in, out, err) == 0) return shell.status = branch[1].run(shell, in, out, err);
                    }
                    return shell.status = fallback == null ? 0 : fallback.run(shell, in, out, err);
                };
            }
            // Parentheses get no subshell here, so assignments and exit inside ( ) reach the
            // enclosing script, unlike POSIX sh.
            if (take("{") || take("(")) {
                String close = tokens.get(at - 1).equals("{") ? "}" : ")";
                Node body = list();
                expect(close);
                return body;
            }
            List<String> words = new ArrayList<>();
            List<String[]> redirects = new ArrayList<>();
            // Reserved words count only in command position, so here every word is plain.
            while (peek() != null && !OPERATORS.contains(peek())) {
                String token = tokens.get(at++);
                if (token.startsWith(">") || token.startsWith("<") || (Character.isDigit(token.charAt(0)) && token.length() > 1 && token.charAt(1) == '>')) {
                    if (token.contains("&")) redirects.add(new String[]{token, null});
                    else if (peek() == null || isOperator(peek())) throw new IllegalArgumentException("syntax error: redirection without a file");
                    else redirects.add(new String[]{token, tokens.get(at++)});
                } else {
                    words.add(token);
                }
            }
            if (words.isEmpty() && redirects.isEmpty()) throw new IllegalArgumentException("syntax error: empty command");
            return (shell, in, out, err) -> shell.status = shell.simple(words, redirects, in, out, err);
        }
    }

    // ---- expansion ----

    private String expand(String word) {
        // There is no field splitting or globbing, so an unquoted $VAR holding spaces stays one
        // argument. There is no command substitution either. $1 and $$ stay literal, and ${VAR:-x}
        // looks up a variable named by the whole text and gives "", unlike POSIX sh.
        StringBuilder out = new StringBuilder();
        boolean doubleQuoted = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c == '\'' && !doubleQuoted) {
                int end = word.indexOf('\'', i + 1);
                out.append(word, i + 1, end);
                i = end;
            } else if (c == '"') {
                doubleQuoted = !doubleQuoted;
            } else if (c == '\\' && i + 1 < word.length()) {
                char next = word.charAt(++i);
                if (doubleQuoted && "$`\"\\".indexOf(next) < 0) out.append('\\');
                out.append(next);
            } else if (c == '$' && i + 1 < word.length()) {
                char next = word.charAt(i + 1);
                if (next == '?') {
                    out.append(status);
                    i++;
                } else if (next == '{') {
                    int end = word.indexOf('}', i);
                    out.append(vars.getOrDefault(word.substring(i + 2, end), ""));
                    i = end;
                } else if (Character.isLetter(next) || next == '_') {
                    int end = i + 1;
                    while (end < word.length() && (Character.isLetterOrDigit(word.charAt(end)) || word.charAt(end) == '_')) end++;
                    out.append(vars.getOrDefault(word.substring(i + 1, end), ""));
                    i = end - 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private int simple(List<String> raw, List<String[]> redirects, String in, StringBuilder out, StringBuilder err) {
        int first = 0;
        Map<String, String> assigned = new HashMap<>();
        while (first < raw.size() && raw.get(first).matches("[A-Za-z_][A-Za-z0-9_]*=.*")) {
            String word = raw.get(first++);
            int eq = word.indexOf('=');
            assigned.put(word.substring(0, eq), expand(word.substring(eq + 1)));
        }
        // Assignments written before a command are dropped once the command has words, unlike
        // POSIX sh, which would pass them into that command's environment.
        List<String> argv = new ArrayList<>();
        for (int i = first; i < raw.size(); i++) argv.add(expand(raw.get(i)));
        if (argv.isEmpty()) {
            vars.putAll(assigned);
            return 0;
        }
        device.executed.add(String.join(" ", argv));
        // Redirections: output into a device file or /dev/null, 2>&1, input from a device file.
        StringBuilder stdout = out, stderr = err;
        String target = null;
        boolean append = false;
        for (String[] redirect : redirects) {
            String op = redirect[0];
            String file = redirect[1] == null ? null : expand(redirect[1]);
            if (op.startsWith("<")) {
                byte[] data = device.files.get(file);
                if (data == null) {
                    err.append("/system/bin/sh: ").append(file).append(": No such file or directory\n");
                    return 1;
                }
                in = new String(data, StandardCharsets.UTF_8);
            } else if (op.equals("2>&1")) {
                stderr = stdout;
            } else if (op.startsWith("2>")) {
                // 2>FILE discards stderr and never creates FILE, unlike POSIX sh, which writes
                // stderr into it.
                stderr = new StringBuilder();
            } else if (op.endsWith("&1") || op.endsWith("&2")) {
                if (op.endsWith("&2")) stdout = stderr;
            } else {
                stdout = new StringBuilder();
                if (!"/dev/null".equals(file)) {
                    target = file;
                    append = op.endsWith(">>");
                }
            }
        }
        int code = command(argv, in, stdout, stderr);
        if (target != null) {
            byte[] previous = append ? device.files.getOrDefault(target, new byte[0]) : new byte[0];
            byte[] added = stdout.toString().getBytes(StandardCharsets.UTF_8);
            byte[] joined = Arrays.copyOf(previous, previous.length + added.length);
            System.arraycopy(added, 0, joined, previous.length, added.length);
            device.files.put(target, joined);
        }
        return code;
    }

    // ---- commands ----

    private int command(List<String> argv, String in, StringBuilder out, StringBuilder err) {
        String name = argv.get(0);
        BiFunction<List<String>, StringBuilder, Integer> handler = device.handlers.get(name);
        if (handler != null) {
            Integer answered = handler.apply(List.copyOf(argv), out);
            if (answered != null) return answered;
        }
        List<String> args = argv.subList(1, argv.size());
        switch (name) {
            case "true": case ":": return 0;
            case "false": return 1;
            case "exit": throw new Exit(args.isEmpty() ? status : Integer.parseInt(args.get(0)));
            case "echo": {
                boolean newline = !(args.size() > 0 && args.get(0).equals("-n"));
                out.append(String.join(" ", newline ? args : args.subList(1, args.size())));
                if (newline) out.append('\n');
                return 0;
            }
            case "test": return test(args) ? 0 : 1;
            // The last argument is dropped without checking that it is ], whereas a real [ reports
            // a missing ].
            case "[": return test(args.subList(0, Math.max(0, args.size() - 1))) ? 0 : 1;
            case "sh": {
                // Only sh -c SCRIPT is understood. Running a script file with sh gives status 127
                // here.
                if (args.size() >= 2 && args.get(0).equals("-c")) return nested(args.get(1), asRoot, out);
                return notFound(name, err);
            }
            case "id": {
                int uid = asRoot ? 0 : 2000;
                String user = asRoot ? "root" : "shell";
                if (args.contains("-u")) out.append(uid).append('\n');
                else out.append("uid=").append(uid).append('(').append(user).append(") gid=").append(uid)
                        .append('(').append(user).append(") groups=").append(uid).append('(').append(user)
                        .append("),1004(input),1007(log),1011(adb),1015(sdcard_rw),1028(sdcard_r),3003(inet),3009(readproc)")
                        .append(" context=u:r:").append(asRoot ? "magisk" : "shell").append(":s0\n");
                return 0;
            }
            case "whoami": out.append(asRoot ? "root" : "shell").append('\n'); return 0;
            case "getprop": {
                if (args.isEmpty()) {
                    for (Map.Entry<String, String> e : device.props.entrySet())
                        out.append('[').append(e.getKey()).append("]: [").append(e.getValue()).append("]\n");
                } else {
                    out.append(device.props.getOrDefault(args.get(0), args.size() > 1 ? args.get(1) : "")).append('\n');
                }
                return 0;
            }
            case "setprop": {
                if (args.size() != 2) { err.append("usage: setprop NAME VALUE\n"); return 1; }
                if (args.get(0).startsWith("ro.") && !asRoot && device.props.containsKey(args.get(0))) {
                    err.append("Failed to set property '").append(args.get(0)).append("' to '").append(args.get(1)).append("'.\n");
                    return 1;
                }
                device.props.put(args.get(0), args.get(1));
                return 0;
            }
            case "settings": return settings(args, out, err);
            case "appops": return appops(args, out, err);
            case "cmd": {
                if (args.isEmpty()) return 0;
                if (args.get(0).equals("appops")) return appops(args.subList(1, args.size()), out, err);
                if (args.get(0).equals("settings")) return settings(args.subList(1, args.size()), out, err);
                if (args.get(0).equals("package")) return pm(args.subList(1, args.size()), out);
                return 0;
            }
            case "pm": return pm(args, out);
            case "am": {
                // Nothing is launched. am start only echoes its arguments, and every other am
                // subcommand prints nothing and returns 0.
                if (!args.isEmpty() && args.get(0).startsWith("start")) out.append("Starting: Intent { ")
                        .append(String.join(" ", args.subList(1, args.size()))).append(" }\n");
                return 0;
            }
            case "grep": return grep(args, in, out, err);
            case "head": case "tail": {
                int count = 10;
                String file = null;
                for (int i = 0; i < args.size(); i++) {
                    String a = args.get(i);
                    if (a.equals("-n") && i + 1 < args.size()) count = Integer.parseInt(args.get(++i));
                    else if (a.matches("-n?[0-9]+")) count = Integer.parseInt(a.replaceAll("\\D", ""));
                    else file = a;
                }
                String text = file == null ? in : read(file, err);
                if (text == null) return 1;
                List<String> lines = lines(text);
                List<String> kept = name.equals("head") ? lines.subList(0, Math.min(count, lines.size()))
                        : lines.subList(Math.max(0, lines.size() - count), lines.size());
                for (String line : kept) out.append(line).append('\n');
                return 0;
            }
            case "sed": return sed(args, in, out, err);
            case "cat": {
                if (args.isEmpty()) { out.append(in); return 0; }
                // The loop stops at the first missing file, unlike a real cat, which still prints
                // the remaining files and then fails.
                for (String file : args) {
                    String text = read(file, err);
                    if (text == null) return 1;
                    out.append(text);
                }
                return 0;
            }
            case "cp": {
                // Options are dropped by operands, so -r copies no directory tree, and only one
                // source file is copied.
                List<String> paths = operands(args);
                if (paths.size() != 2) { err.append("cp: need source and target\n"); return 1; }
                byte[] data = device.files.get(paths.get(0));
                if (data == null) data = hostFile(paths.get(0));
                if (data == null) { err.append("cp: ").append(paths.get(0)).append(": No such file or directory\n"); return 1; }
                String to = isDir(paths.get(1)) ? paths.get(1) + "/" + new File(paths.get(0)).getName() : paths.get(1);
                device.files.put(to, data);
                return 0;
            }
            case "chmod": case "chown": case "touch": {
                // No mode or owner is ever changed. chmod and chown only check that each path
                // after the first exists, and touch only creates missing files as empty.
                List<String> paths = operands(args);
                for (String path : paths.subList(name.equals("touch") ? 0 : Math.min(1, paths.size()), paths.size())) {
                    if (name.equals("touch")) device.files.putIfAbsent(path, new byte[0]);
                    else if (!device.files.containsKey(path) && !isDir(path)) {
                        err.append(name).append(": ").append(path).append(": No such file or directory\n");
                        return 1;
                    }
                }
                return 0;
            }
            case "mkdir": {
                for (String path : operands(args)) if (!device.dirs.contains(path)) device.dirs.add(path);
                return 0;
            }
            case "rm": {
                for (String path : operands(args)) {
                    // A directory has no entry in files, so rm -r DIR reports it missing. Only -f
                    // or -rf goes on to delete the files under it, and the path stays in dirs
                    // either way, unlike a real rm -r.
                    if (device.files.remove(path) == null && !args.contains("-f") && !args.contains("-rf")) {
                        err.append("rm: ").append(path).append(": No such file or directory\n");
                        return 1;
                    }
                    device.files.keySet().removeIf(p -> p.startsWith(path + "/"));
                }
                return 0;
            }
            case "ls": {
                // With no operands nothing is printed, unlike a real ls, which lists the current
                // directory. Subdirectories are never listed as entries.
                for (String path : operands(args)) {
                    if (device.files.containsKey(path)) { out.append(path).append('\n'); continue; }
                    if (!isDir(path)) { err.append("ls: ").append(path).append(": No such file or directory\n"); return 1; }
                    for (String file : device.files.keySet())
                        if (file.startsWith(path + "/") && file.indexOf('/', path.length() + 1) < 0)
                            out.append(file.substring(path.length() + 1)).append('\n');
                }
                return 0;
            }
            case "wc": {
                // Only standard input is read, so FILE operands are ignored. Without -l this
                // prints a char count instead of lines, words and bytes. Counting via lines means
                // "a" with no final newline gives 1, where a real wc -l gives 0.
                out.append(args.contains("-l") ? lines(in).size() : in.length()).append('\n');
                return 0;
            }
            case "dumpsys": case "input": case "svc": case "wm": case "media": case "monkey": case "log":
            case "logcat": case "sleep": case "sync": case "reboot": case "app_process": case "content":
            case "service": case "killall": case "kill": case "setenforce": case "stop": case "start":
                // Accepted and recorded; their effect on a real device is outside this stand-in.
                return 0;
            default:
                return notFound(name, err);
        }
    }

    private int nested(String script, boolean root, StringBuilder out) {
        DeviceShell shell = new DeviceShell(device, root);
        shell.vars.putAll(vars);
        out.append(shell.run(script));
        return shell.status;
    }

    private static int notFound(String name, StringBuilder err) {
        err.append("/system/bin/sh: ").append(name).append(": inaccessible or not found\n");
        return 127;
    }

    private boolean isDir(String path) {
        if (device.dirs.contains(path)) return true;
        for (String file : device.files.keySet()) if (file.startsWith(path + "/")) return true;
        return false;
    }

    private String read(String file, StringBuilder err) {
        byte[] data = device.files.get(file);
        if (data == null) {
            err.append(file).append(": No such file or directory\n");
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The app's own files live on the machine under Robolectric; reading one is all cp does. */
    private static byte[] hostFile(String path) {
        File file = new File(path);
        if (!file.isFile() || file.length() > 64L * 1024 * 1024) return null;
        try { return Files.readAllBytes(file.toPath()); } catch (IOException e) { return null; }
    }

    private static List<String> operands(List<String> args) {
        List<String> out = new ArrayList<>();
        for (String a : args) if (!a.startsWith("-")) out.add(a);
        return out;
    }

    private static List<String> lines(String text) {
        List<String> out = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    private boolean test(List<String> a) {
        if (!a.isEmpty() && a.get(0).equals("!")) return !test(a.subList(1, a.size()));
        if (a.isEmpty()) return false;
        if (a.size() == 1) return !a.get(0).isEmpty();
        if (a.size() == 2) {
            String path = a.get(1);
            switch (a.get(0)) {
                case "-n": return !path.isEmpty();
                case "-z": return path.isEmpty();
                case "-f": return device.files.containsKey(path);
                case "-d": return isDir(path);
                case "-e": return device.files.containsKey(path) || isDir(path);
                case "-s": return device.files.containsKey(path) && device.files.get(path).length > 0;
                default: return false;
            }
        }
        // Only the first three arguments are read, so -a and -o and any longer expression are not
        // understood.
        String left = a.get(0), op = a.get(1), right = a.get(2);
        switch (op) {
            case "=": case "==": return left.equals(right);
            case "!=": return !left.equals(right);
            default:
                try {
                    long l = Long.parseLong(left.trim()), r = Long.parseLong(right.trim());
                    switch (op) {
                        case "-eq": return l == r;
                        case "-ne": return l != r;
                        case "-gt": return l > r;
                        case "-ge": return l >= r;
                        case "-lt": return l < r;
                        case "-le": return l <= r;
                        default: return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
        }
    }

    private int settings(List<String> args, StringBuilder out, StringBuilder err) {
        List<String> a = new ArrayList<>(args);
        if (a.size() >= 2 && a.get(0).equals("--user")) a.subList(0, 2).clear();
        if (a.size() < 2 || !List.of("global", "secure", "system").contains(a.get(1))) {
            err.append("Invalid command: ").append(String.join(" ", args)).append('\n');
            return 1;
        }
        String namespace = a.get(1);
        switch (a.get(0)) {
            case "get":
                if (a.size() < 3) break;
                out.append(device.settings.getOrDefault(namespace + "/" + a.get(2), "null")).append('\n');
                return 0;
            case "put":
                if (a.size() < 4) break;
                device.settings.put(namespace + "/" + a.get(2), a.get(3));
                return 0;
            case "delete":
                if (a.size() < 3) break;
                out.append("Deleted ").append(device.settings.remove(namespace + "/" + a.get(2)) == null ? 0 : 1).append(" rows\n");
                return 0;
            case "list":
                for (Map.Entry<String, String> e : device.settings.entrySet())
                    if (e.getKey().startsWith(namespace + "/"))
                        out.append(e.getKey().substring(namespace.length() + 1)).append('=').append(e.getValue()).append('\n');
                return 0;
            default:
        }
        err.append("Invalid command: ").append(String.join(" ", args)).append('\n');
        return 1;
    }

    private int appops(List<String> args, StringBuilder out, StringBuilder err) {
        List<String> a = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).equals("--user")) i++;
            else if (!args.get(i).startsWith("--")) a.add(args.get(i));
        }
        if (a.size() >= 4 && a.get(0).equals("set")) {
            device.appops.put(a.get(1) + "/" + a.get(2), a.get(3));
            return 0;
        }
        if (a.size() >= 2 && a.get(0).equals("get")) {
            String prefix = a.get(1) + "/";
            if (a.size() >= 3) {
                out.append(a.get(2)).append(": ").append(device.appops.getOrDefault(prefix + a.get(2), "default")).append('\n');
                return 0;
            }
            boolean any = false;
            for (Map.Entry<String, String> e : device.appops.entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                out.append(e.getKey().substring(prefix.length())).append(": ").append(e.getValue()).append('\n');
                any = true;
            }
            if (!any) out.append("No operations.\n");
            return 0;
        }
        if (a.size() >= 2 && a.get(0).equals("reset")) {
            device.appops.keySet().removeIf(key -> key.startsWith(a.get(1) + "/"));
            return 0;
        }
        err.append("Error: unknown appops command\n");
        return 1;
    }

    private int pm(List<String> args, StringBuilder out) {
        if (args.isEmpty()) return 0;
        switch (args.get(0)) {
            case "list":
                if (args.size() > 1 && args.get(1).equals("packages"))
                    for (String p : device.packages) out.append("package:").append(p).append('\n');
                return 0;
            case "path": {
                String p = args.get(args.size() - 1);
                if (!device.packages.contains(p)) return 1;
                out.append("package:/data/app/").append(p).append("/base.apk\n");
                return 0;
            }
            // Reports Success without adding anything to device.packages, so a later pm list or pm
            // path does not show the package.
            case "install": case "install-create": case "install-commit":
                out.append("Success\n");
                return 0;
            default:
                return 0;
        }
    }

    private int grep(List<String> args, String in, StringBuilder out, StringBuilder err) {
        boolean quiet = false, extended = false, whole = false, invert = false, ignoreCase = false, count = false, fixed = false;
        String pattern = null;
        List<String> files = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("-e") && i + 1 < args.size()) pattern = args.get(++i);
            else if (pattern == null && a.startsWith("-") && a.length() > 1) {
                for (char f : a.substring(1).toCharArray()) {
                    if (f == 'q') quiet = true;
                    else if (f == 'E') extended = true;
                    else if (f == 'x') whole = true;
                    else if (f == 'v') invert = true;
                    else if (f == 'i') ignoreCase = true;
                    else if (f == 'c') count = true;
                    else if (f == 'F') fixed = true;
                }
            } else if (pattern == null) pattern = a;
            else files.add(a);
        }
        if (pattern == null) { err.append("usage: grep PATTERN [FILE]\n"); return 2; }
        // Basic syntax is translated only for \| \( and \); everything else is read as a Java
        // regex, so an unescaped + acts as a quantifier, unlike in a real basic grep.
        String regex = fixed ? Pattern.quote(pattern) : extended ? pattern
                : pattern.replace("\\|", "|").replace("\\(", "(").replace("\\)", ")");
        Pattern compiled = Pattern.compile(whole ? "^(?:" + regex + ")$" : regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        String text = in;
        if (!files.isEmpty()) {
            // Only the first FILE is searched and the rest are ignored, unlike a real grep, which
            // reads each one and prefixes its lines with the file name.
            text = read(files.get(0), err);
            if (text == null) return 2;
        }
        int matches = 0;
        for (String line : lines(text)) {
            if (compiled.matcher(line).find() == invert) continue;
            matches++;
            if (!quiet && !count) out.append(line).append('\n');
        }
        if (count && !quiet) out.append(matches).append('\n');
        return matches > 0 ? 0 : 1;
    }

    /** sed [-n] [-e] 's/RE/REPLACEMENT/[gp]' [FILE]: the substitute command only. */
    private int sed(List<String> args, String in, StringBuilder out, StringBuilder err) {
        boolean silent = false;
        String script = null, file = null;
        for (String a : args) {
            if (a.equals("-n")) silent = true;
            else if (a.equals("-e") || a.equals("-E")) continue;
            else if (script == null) script = a;
            else file = a;
        }
        if (script == null || script.length() < 4 || script.charAt(0) != 's') { err.append("sed: unsupported script\n"); return 1; }
        // Every delimiter splits the script, even an escaped one, so s/a\/b/c/ splits inside the
        // pattern instead of matching a literal slash as a real sed would.
        String[] part = script.substring(2).split(Pattern.quote(String.valueOf(script.charAt(1))), -1);
        if (part.length < 3) { err.append("sed: unterminated `s' command\n"); return 1; }
        Pattern pattern = Pattern.compile(part[0].replace("\\(", "(").replace("\\)", ")"));
        String replacement = part[1].replace("$", "\\$").replaceAll("\\\\([0-9])", "\\$$1").replace("&", "$0");
        boolean global = part[2].contains("g"), print = part[2].contains("p");
        String text = file == null ? in : read(file, err);
        if (text == null) return 2;
        for (String line : lines(text)) {
            Matcher matcher = pattern.matcher(line);
            boolean found = matcher.find();
            String changed = !found ? line : global ? matcher.replaceAll(replacement) : matcher.replaceFirst(replacement);
            if (!silent) out.append(changed).append('\n');
            if (found && print) out.append(changed).append('\n');
        }
        return 0;
    }
}
