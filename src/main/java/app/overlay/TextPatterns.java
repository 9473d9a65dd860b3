/*
 * Compiles two case-insensitive regexes once, at class load, for Portuguese duration and distance
 * phrases. Alongside them is a classifier that decides from screen text whether a ride request is
 * showing. The classifier rewrites currency marks and normalizes the text, then lets summary
 * keywords veto the result before it looks for offer markers.
 */
package app.overlay;

import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class TextPatterns {
    public static final Pattern durationPattern;
    public static final Pattern distancePattern;

    static {
        // The lookbehind keeps a match from starting
        // inside a longer number. "1h e 25 min" gives group 1 = "1" and group 2 = "25". "12,5 min"
        // gives only group 2 = "12,5".
        Pattern compile = Pattern.compile("(?<![\\d.,])(?:(\\d+)\\s*(?:horas|hora|h)\\s*(?:e\\s*)?)?(\\d+(?:[.,]\\d+)?)\\s*(?:minutos|minuto|mins|min)\\b", Pattern.CASE_INSENSITIVE);
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        durationPattern = compile;
        // Puts the number in group 1 and the unit in group 2: "3,2 km" gives "3,2" and "km". The
        // trailing \b rejects words that merely start with a unit letter, so "5 mais" does not
        // match.
        Pattern compile2 = Pattern.compile("(?<![\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(km|metros|metro|m)\\b", Pattern.CASE_INSENSITIVE);
        Intrinsics.checkNotNullExpressionValue(compile2, "compile(...)");
        distancePattern = compile2;
    }

    // True when the screen text looks like an incoming ride request rather than a summary or earnings screen.
    public static final boolean isRideOffer(String str) {
        // Turns non-breaking spaces (U+00A0) into plain spaces, because Java's \s in the next
        // pattern does not match them.
        String replace = StringsKt.replace(str, (char) 160, ' ', false);
        // Joins a split or misread currency mark to its amount, so "RS 24,80" becomes "R$24,80"
        // and "R $ 24" becomes "R$24".
        Pattern compile = Pattern.compile("(?i)\\bR\\s*[$S]\\s*(?=\\d)");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        String replaceAll = compile.matcher(replace).replaceAll("R\\$");
        Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        // Keyword checks run on the normalized text, while looksLikeRideOffer receives the text
        // before normalization.
        String normalizeText = OfferParser.normalize(replaceAll);
        Intrinsics.checkNotNull(normalizeText);
        // Any of the five summary keywords forces false. Otherwise the result is true when any
        // offer marker appears, when "dinheiro" appears with a line starting with plus or pop
        // (optionally after 99), or when looksLikeRideOffer agrees. Keywords are lowercase and
        // unaccented, and they are matched case-sensitively.
        return (StringsKt.contains(normalizeText, "saldo", false) || StringsKt.contains(normalizeText, "ganhos", false) || StringsKt.contains(normalizeText, "historico", false) || StringsKt.contains(normalizeText, "corrida concluida", false) || StringsKt.contains(normalizeText, "corrida finalizada", false) || (!StringsKt.contains(normalizeText, "pgto", false) && !StringsKt.contains(normalizeText, "pagamento no app", false) && !StringsKt.contains(normalizeText, "aceitar", false) && !StringsKt.contains(normalizeText, "escolher", false) && !StringsKt.contains(normalizeText, "pop nova", false) && !StringsKt.contains(normalizeText, "negocia nova", false) && !StringsKt.contains(normalizeText, "solicitacoes", false) && !StringsKt.contains(normalizeText, "escolha uma", false) && !StringsKt.contains(normalizeText, "ver trajeto", false) && !StringsKt.contains(normalizeText, "detalhes da corrida", false) && (!StringsKt.contains(normalizeText, "dinheiro", false) || !Pattern.compile("(?m)^\\s*(?:99)?(?:plus|pop)\\b").matcher(normalizeText).find()) && !OfferParser.looksLikeRideOffer(replaceAll))) ? false : true;
    }
}
