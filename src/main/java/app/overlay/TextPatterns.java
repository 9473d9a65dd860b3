package app.overlay;

import java.util.regex.Pattern;

public abstract class TextPatterns {
    public static final Pattern durationPattern;
    public static final Pattern distancePattern;

    static {
        // Flag 2 is Pattern.CASE_INSENSITIVE, and the lookbehind keeps a match from starting
        // inside a longer number. "1h e 25 min" gives group 1 = "1" and group 2 = "25". "12,5 min"
        // gives only group 2 = "12,5".
        Pattern compile = Pattern.compile("(?<![\\d.,])(?:(\\d+)\\s*(?:horas|hora|h)\\s*(?:e\\s*)?)?(\\d+(?:[.,]\\d+)?)\\s*(?:minutos|minuto|mins|min)\\b", 2);
        A1.b.d(compile, "compile(...)");
        durationPattern = compile;
        // "3,4 km" gives "3,4" and "km". "800 m" gives "800" and "m".
        Pattern compile2 = Pattern.compile("(?<![\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(km|metros|metro|m)\\b", 2);
        A1.b.d(compile2, "compile(...)");
        distancePattern = compile2;
    }

    // True when the screen text looks like an incoming ride request rather than a summary or earnings screen.
    public static final boolean isRideOffer(String str) {
        String replace = C1.h_2.h(str, (char) 160, ' ');
        // Turns "R S 12" or "r$12" into "R$12", so both checks below see one currency form.
        Pattern compile = Pattern.compile("(?i)\\bR\\s*[$S]\\s*(?=\\d)");
        A1.b.d(compile, "compile(...)");
        String replaceAll = compile.matcher(replace).replaceAll("R\\$");
        A1.b.d(replaceAll, "replaceAll(...)");
        String normalizeText = OfferParser.normalize(replaceAll);
        A1.b.b(normalizeText);
        // Exclusion words win. Otherwise a true result needs an offer marker, "dinheiro" together
        // with a line starting with plus or pop, or a trip summary.
        return (C1.h_2.a(normalizeText, "saldo") || C1.h_2.a(normalizeText, "ganhos") || C1.h_2.a(normalizeText, "historico") || C1.h_2.a(normalizeText, "corrida concluida") || C1.h_2.a(normalizeText, "corrida finalizada") || (!C1.h_2.a(normalizeText, "pgto") && !C1.h_2.a(normalizeText, "pagamento no app") && !C1.h_2.a(normalizeText, "aceitar") && !C1.h_2.a(normalizeText, "escolher") && !C1.h_2.a(normalizeText, "pop nova") && !C1.h_2.a(normalizeText, "negocia nova") && !C1.h_2.a(normalizeText, "solicitacoes") && !C1.h_2.a(normalizeText, "escolha uma") && !C1.h_2.a(normalizeText, "ver trajeto") && !C1.h_2.a(normalizeText, "detalhes da corrida") && (!C1.h_2.a(normalizeText, "dinheiro") || !Pattern.compile("(?m)^\\s*(?:99)?(?:plus|pop)\\b").matcher(normalizeText).find()) && !OfferParser.looksLikeRideOffer(replaceAll))) ? false : true;
    }
}
