/*
 * Checks that a string is one strict JSON object and returns the same string unchanged, or throws
 * IllegalArgumentException with a Portuguese reason. document() enforces the UTF-8 size limit and
 * that the text is an object with nothing after it. It then runs a one-pass recursive Scanner
 * whose shared cursor `at` each step advances. value() dispatches on the next character to the
 * object, array, string, literal or number readers, which call each other and stop at the first
 * error.
 */
package app.jne.sentry;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** JSON validator for automation documents. */
final class AutomationJson {
    static String document(String encoded, int maxBytes, int maxDepth) {
        // The limit is measured in UTF-8 bytes, not chars, so a text of 100 chars with accented
        // letters can exceed maxBytes = 100.
        if (encoded == null || encoded.getBytes(StandardCharsets.UTF_8).length > maxBytes)
            throw new IllegalArgumentException("Documento de automações excede o limite permitido.");
        Scanner scanner = new Scanner(encoded, maxDepth);
        scanner.space();
        // The opening-brace check happens before parsing, so a bare array, string or number at top
        // level is rejected even though value() could read it.
        if (scanner.at >= encoded.length() || encoded.charAt(scanner.at) != '{')
            throw new IllegalArgumentException("Documento deve ser um objeto JSON.");
        // The top-level object is depth 0 and every nested value is depth + 1. With maxDepth 2,
        // {"a":{"b":1}} passes, while {"a":{"b":[1]}} reaches the 1 at depth 3 and throws.
        scanner.value(0);
        scanner.space();
        // After the value and trailing whitespace the cursor must sit exactly at the end, so "{}
        // x" fails here.
        if (scanner.at != encoded.length())
            throw new IllegalArgumentException("Conteúdo extra após o documento JSON.");
        return encoded;
    }

    private static final class Scanner {
        final String input;
        final int maxDepth;
        int at;
        Scanner(String input, int maxDepth) { this.input = input; this.maxDepth = maxDepth; }
        /**
         * Skips only the four JSON whitespace characters, so other Unicode spaces fall through and
         * are rejected by whichever reader sees them.
         */
        void space() { while (at < input.length() && (input.charAt(at) == ' ' || input.charAt(at) == '\t' || input.charAt(at) == '\n' || input.charAt(at) == '\r')) at++; }
        void value(int depth) {
            if (depth > maxDepth) throw invalid("Documento muito aninhado.");
            space();
            if (at >= input.length()) throw invalid("Valor JSON ausente.");
            char next = input.charAt(at);
            if (next == '{') {
                // Keys are collected per object, so the same key may repeat in sibling or nested
                // objects but not within one.
                at++; space(); Set<String> keys = new HashSet<>();
                if (take('}')) return;
                while (true) {
                    space(); if (at >= input.length() || input.charAt(at) != '"') throw invalid("Nome de campo JSON inválido.");
                    String key = string(); if (!keys.add(key)) throw invalid("Campo JSON duplicado.");
                    space(); expect(':'); value(depth + 1); space();
                    if (take('}')) return;
                    expect(',');
                }
            }
            if (next == '[') {
                at++; space(); if (take(']')) return;
                while (true) { value(depth + 1); space(); if (take(']')) return; expect(','); }
            }
            if (next == '"') { string(); return; }
            if (next == 't') { literal("true"); return; }
            if (next == 'f') { literal("false"); return; }
            if (next == 'n') { literal("null"); return; }
            // Anything not starting an object, array, string or literal is handed to number(),
            // which reports it as an invalid value.
            number();
        }
        String string() {
            expect('"'); StringBuilder out = new StringBuilder();
            while (at < input.length()) {
                char c = input.charAt(at++);
                if (c == '"') return out.toString();
                // Raw characters below 0x20, such as a literal newline, must be written as escapes
                // inside strings.
                if (c < 0x20) throw invalid("Controle inválido em texto JSON.");
                if (c != '\\') { out.append(c); continue; }
                if (at >= input.length()) throw invalid("Escape JSON incompleto.");
                char escaped = input.charAt(at++);
                switch (escaped) {
                    case '"', '\\', '/' -> out.append(escaped);
                    case 'b' -> out.append((char) 8);
                    case 'f' -> out.append((char) 12);
                    case 'n' -> out.append((char) 10);
                    case 'r' -> out.append((char) 13);
                    case 't' -> out.append((char) 9);
                    case 'u' -> {
                        int code = 0; for (int n = 0; n < 4; n++) {
                            if (at >= input.length()) throw invalid("Unicode JSON incompleto.");
                            char hex = input.charAt(at++); int digit = hex >= '0' && hex <= '9' ? hex - '0' : hex >= 'a' && hex <= 'f' ? hex - 'a' + 10 : hex >= 'A' && hex <= 'F' ? hex - 'A' + 10 : -1;
                            if (digit < 0) throw invalid("Unicode JSON inválido.");
                            // Accumulates four hex digits big-endian, e.g. "00e9" gives 0, 0,
                            // 14*16 = 224, then 224 + 9 = 233.
                            code = (code << 4) + digit;
                        }
                        out.append((char) code);
                    }
                    default -> throw invalid("Escape JSON inválido.");
                }
            }
            throw invalid("Texto JSON não terminado.");
        }
        /**
         * Follows the JSON number grammar: optional minus, then either a single 0 or a digit 1-9
         * followed by digits, an optional fraction and an optional exponent. "-0.5e+3" passes.
         * "01", "1." and "1e" throw. A lone "-" fails the first-digit check.
         */
        void number() {
            int start = at; take('-'); boolean leadingZero = take('0');
            if (leadingZero) { if (at < input.length() && digit(input.charAt(at))) throw invalid("Número JSON com zero inicial."); }
            else { if (at >= input.length() || input.charAt(at) < '1' || input.charAt(at) > '9') throw invalid("Valor JSON inválido."); while (at < input.length() && digit(input.charAt(at))) at++; }
            if (take('.')) { int begin = at; while (at < input.length() && digit(input.charAt(at))) at++; if (at == begin) throw invalid("Decimal JSON incompleto."); }
            if (at < input.length() && (input.charAt(at) == 'e' || input.charAt(at) == 'E')) { at++; if (at < input.length() && (input.charAt(at) == '+' || input.charAt(at) == '-')) at++; int begin = at; while (at < input.length() && digit(input.charAt(at))) at++; if (at == begin) throw invalid("Expoente JSON incompleto."); }
            if (at == start) throw invalid("Número JSON inválido.");
        }
        /**
         * Matches by prefix only, so "truex" consumes "true" and the caller then fails on the x.
         */
        void literal(String value) { if (!input.startsWith(value, at)) throw invalid("Literal JSON inválido."); at += value.length(); }
        boolean take(char c) { if (at < input.length() && input.charAt(at) == c) { at++; return true; } return false; }
        void expect(char c) { if (!take(c)) throw invalid("Separador JSON inválido."); }
        boolean digit(char c) { return c >= '0' && c <= '9'; }
        IllegalArgumentException invalid(String reason) { return new IllegalArgumentException(reason); }
    }

    private AutomationJson() {}
}
