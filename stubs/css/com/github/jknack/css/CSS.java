/*
 * Stand-in for the CSS parser library that the native renderer reads (com.github.jknack.css),
 * which no registry serves. It holds only the members that the project calls; the parsing
 * itself is handed to ph-css in CSS.parse.
 */
package com.github.jknack.css;

import com.github.jknack.css.expression.NumberExpression;
import com.github.jknack.css.types.CSSAnimationTimingFunctionEnumType;
import com.github.jknack.css.types.CSSTransformEnumType;
import com.helger.css.ECSSVersion;
import com.helger.css.decl.CSSDeclaration;
import com.helger.css.decl.CSSExpression;
import com.helger.css.decl.CSSExpressionMemberFunction;
import com.helger.css.decl.CSSExpressionMemberTermSimple;
import com.helger.css.decl.CSSExpressionMemberTermURI;
import com.helger.css.decl.CSSKeyframesBlock;
import com.helger.css.decl.CSSKeyframesRule;
import com.helger.css.decl.CSSSelector;
import com.helger.css.decl.CSSStyleRule;
import com.helger.css.decl.CascadingStyleSheet;
import com.helger.css.decl.ECSSExpressionOperator;
import com.helger.css.decl.ICSSExpressionMember;
import com.helger.css.decl.ICSSTopLevelRule;
import com.helger.css.reader.CSSReader;
import com.helger.css.writer.CSSWriterSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Parses CSS text with ph-css and maps its rules and @keyframes onto this library's model. */
public class CSS {

    /** When set, parse prints each rule it reads. */
    public static boolean debug = false;

    private static final CSSWriterSettings WRITER = new CSSWriterSettings(ECSSVersion.CSS30);
    private static final List<String> GENERIC_FAMILIES = Arrays.asList("serif", "sans-serif", "monospace");
    private static final List<String> IGNORED_ANIMATION_KEYWORDS = Arrays.asList("normal", "reverse",
            "alternate", "alternate-reverse", "none", "forwards", "backwards", "both", "running", "paused");

    /** One member of a declaration's value: a term, a function with its arguments, a url or a comma. */
    private static class Term {
        String text;
        String function;
        List<Term> args = new ArrayList<Term>();
        String url;
        boolean comma;
    }

    /** Throws IllegalArgumentException when ph-css can't read the text. */
    public StyleSheet parse(String css) {
        CascadingStyleSheet sheet = CSSReader.readFromString(css, ECSSVersion.CSS30);
        if (sheet == null) {
            throw new IllegalArgumentException("CSS could not be parsed");
        }
        StyleSheet styleSheet = new StyleSheet();
        for (ICSSTopLevelRule topLevelRule : sheet.getAllRules()) {
            if (topLevelRule instanceof CSSStyleRule) {
                CSSStyleRule styleRule = (CSSStyleRule) topLevelRule;
                Rule rule = new Rule();
                for (CSSSelector selector : styleRule.getAllSelectors()) {
                    rule.selectors.add(new Rule.Selector(selector.getAsCSSString(WRITER, 0)));
                }
                for (CSSDeclaration declaration : styleRule.getAllDeclarations()) {
                    apply(rule.cssParameters, declaration.getProperty(), terms(declaration.getExpression()));
                }
                styleSheet.getRules().add(rule);
                if (debug) {
                    System.out.println(rule.first().name() + "\n" + rule.cssParameters.toString("\t"));
                }
            } else if (topLevelRule instanceof CSSKeyframesRule) {
                styleSheet.getKeyframeBlocks().add(keyframeBlock((CSSKeyframesRule) topLevelRule));
            }
        }
        return styleSheet;
    }

    private static KeyframeBlock keyframeBlock(CSSKeyframesRule keyframesRule) {
        KeyframeBlock block = new KeyframeBlock();
        block.name = keyframesRule.getAnimationName();
        for (CSSKeyframesBlock keyframesBlock : keyframesRule.getAllBlocks()) {
            for (String selector : keyframesBlock.getAllKeyframesSelectors()) {
                Keyframe keyframe = new Keyframe();
                keyframe.percentage = selector.equalsIgnoreCase("from") ? 0
                        : selector.equalsIgnoreCase("to") ? 100 : new NumberExpression(selector).number().intValue();
                for (CSSDeclaration declaration : keyframesBlock.getAllDeclarations()) {
                    List<Term> terms = terms(declaration.getExpression());
                    List<Expression> values = new ArrayList<Expression>();
                    for (Term term : terms) {
                        NumberExpression number = number(term);
                        if (!term.comma) {
                            values.add(number != null ? number : new Expression(term.text));
                        }
                    }
                    keyframe.properties.put(declaration.getProperty(), values);
                    apply(keyframe.cssParameters, declaration.getProperty(), terms);
                }
                block.keyframes.add(keyframe);
            }
        }
        return block;
    }

    private static List<Term> terms(CSSExpression expression) {
        List<Term> terms = new ArrayList<Term>();
        if (expression == null) {
            return terms;
        }
        for (ICSSExpressionMember member : expression.getAllMembers()) {
            Term term = new Term();
            term.text = member.getAsCSSString(WRITER, 0);
            if (member == ECSSExpressionOperator.COMMA) {
                term.comma = true;
            } else if (member instanceof CSSExpressionMemberTermSimple) {
                term.text = ((CSSExpressionMemberTermSimple) member).getValue();
            } else if (member instanceof CSSExpressionMemberTermURI) {
                term.url = ((CSSExpressionMemberTermURI) member).getURIString();
            } else if (member instanceof CSSExpressionMemberFunction) {
                CSSExpressionMemberFunction function = (CSSExpressionMemberFunction) member;
                term.function = function.getFunctionName().toLowerCase();
                for (Term arg : terms(function.getExpression())) {
                    if (!arg.comma) {
                        term.args.add(arg);
                    }
                }
            } else if (member instanceof ECSSExpressionOperator) {
                continue;
            }
            terms.add(term);
        }
        return terms;
    }

    /** The terms split at commas. */
    private static List<List<Term>> groups(List<Term> terms) {
        List<List<Term>> groups = new ArrayList<List<Term>>();
        groups.add(new ArrayList<Term>());
        for (Term term : terms) {
            if (term.comma) {
                groups.add(new ArrayList<Term>());
            } else {
                groups.get(groups.size() - 1).add(term);
            }
        }
        return groups;
    }

    private static void apply(RuleCSSParameters p, String property, List<Term> terms) {
        if (terms.isEmpty()) {
            return;
        }
        String name = property.toLowerCase();
        if (name.startsWith("-webkit-")) {
            name = name.substring("-webkit-".length());
        }
        Term first = terms.get(0);
        switch (name) {
            case "width": p.width = number(first); break;
            case "height": p.height = number(first); break;
            case "top": p.top = number(first); break;
            case "bottom": p.bottom = number(first); break;
            case "left": p.left = number(first); break;
            case "right": p.right = number(first); break;
            case "opacity": p.opacity = number(first); break;
            case "font-size": p.fontSize = number(first); break;
            case "padding-top": p.paddingTop = number(first); break;
            case "padding-bottom": p.paddingBottom = number(first); break;
            case "padding-left": p.paddingLeft = number(first); break;
            case "padding-right": p.paddingRight = number(first); break;
            case "padding":
                // top, right, bottom, left; missing sides copy their opposite side
                Term top = first;
                Term right = terms.size() > 1 ? terms.get(1) : top;
                Term bottom = terms.size() > 2 ? terms.get(2) : top;
                Term left = terms.size() > 3 ? terms.get(3) : right;
                p.paddingTop = number(top);
                p.paddingRight = number(right);
                p.paddingBottom = number(bottom);
                p.paddingLeft = number(left);
                break;
            case "background-position":
                p.backgroundPositionX = number(first);
                p.backgroundPositionY = terms.size() > 1 ? number(terms.get(1)) : null;
                break;
            case "float": p.cssFloat = first.text; break;
            case "font-variant": p.fontVariant = first.text; break;
            case "font-family": fontFamily(p, terms); break;
            case "font-style": p.fontStyle = new CSSKeywordParam(first.text); break;
            case "font-weight": p.fontWeight = new CSSKeywordParam(first.text); break;
            case "text-align": p.textAlign = new CSSKeywordParam(first.text); break;
            case "background-color": p.backgroundColor = color(first); break;
            case "color": p.color = color(first); break;
            case "background-image": p.backgroundImage = url(first); break;
            case "mask-image": p.webkitMaskImage = url(first); break;
            case "transform": transforms(p, terms); break;
            case "animation":
                p.animations = new ArrayList<CSSAnimationParam>();
                for (List<Term> group : groups(terms)) {
                    p.animations.add(animation(group));
                }
                break;
            case "animation-name":
            case "animation-duration":
            case "animation-delay":
            case "animation-iteration-count":
            case "animation-timing-function":
                List<List<Term>> groups = groups(terms);
                for (int i = 0; i < groups.size(); i++) {
                    while (p.animations.size() <= i) {
                        p.animations.add(new CSSAnimationParam());
                    }
                    animationLonghand(p.animations.get(i), name, groups.get(i).get(0));
                }
                break;
            default:
                break;
        }
    }

    /** A numeric term as a NumberExpression; null for keywords such as auto or infinite. */
    private static NumberExpression number(Term term) {
        return term.text != null && NumberExpression.isNumber(term.text) ? new NumberExpression(term.text) : null;
    }

    /** A time term in seconds; 200ms gives 0.2s. */
    private static NumberExpression seconds(Term term) {
        NumberExpression time = number(term);
        if (time != null && time.unit() == NumberExpression.Unit.MS) {
            return new NumberExpression((time.number().doubleValue() / 1000) + "s");
        }
        return time;
    }

    private static boolean isTime(Term term) {
        NumberExpression time = number(term);
        return time != null && (time.unit() == NumberExpression.Unit.S || time.unit() == NumberExpression.Unit.MS);
    }

    private static CSSColorParam color(Term term) {
        if (term.function != null && term.function.startsWith("rgb") && term.args.size() >= 3) {
            return CSSColorParam.fromRgb(term.args.get(0).text, term.args.get(1).text, term.args.get(2).text);
        }
        if (term.text.startsWith("#")) {
            return CSSColorParam.fromHex(term.text);
        }
        return null;
    }

    private static CSSURLParam url(Term term) {
        return term.url != null ? new CSSURLParam(term.url) : null;
    }

    /** The first family of the list, and the list's generic family (sans-serif when it has none). */
    private static void fontFamily(RuleCSSParameters p, List<Term> terms) {
        p.fontFamily = null;
        p.genericFontFamily = "sans-serif";
        for (List<Term> group : groups(terms)) {
            StringBuilder family = new StringBuilder();
            for (Term term : group) {
                family.append(family.length() > 0 ? " " : "").append(term.text.replaceAll("^[\"']|[\"']$", ""));
            }
            if (p.fontFamily == null) {
                p.fontFamily = family.toString();
            }
            if (GENERIC_FAMILIES.contains(family.toString().toLowerCase())) {
                p.genericFontFamily = family.toString().toLowerCase();
                break;
            }
        }
    }

    private static CSSAnimationParam animation(List<Term> group) {
        CSSAnimationParam animation = new CSSAnimationParam();
        for (Term term : group) {
            NumberExpression number = number(term);
            if (term.function != null || isTimingKeyword(term.text)) {
                timingFunction(animation, term);
            } else if (isTime(term)) {
                // the first time is the duration, the second the delay
                if (animation.animationDurationNum == null) {
                    animation.animationDurationNum = seconds(term);
                } else {
                    animation.animationDelay = seconds(term);
                }
            } else if (number != null) {
                animation.animationIterationCount = number;
            } else if (!term.text.equalsIgnoreCase("infinite")
                    && !IGNORED_ANIMATION_KEYWORDS.contains(term.text.toLowerCase())) {
                animation.animationName = term.text;
            }
        }
        return animation;
    }

    private static void animationLonghand(CSSAnimationParam animation, String property, Term term) {
        switch (property) {
            case "animation-name": animation.animationName = term.text; break;
            case "animation-duration": animation.animationDurationNum = seconds(term); break;
            case "animation-delay": animation.animationDelay = seconds(term); break;
            case "animation-iteration-count": animation.animationIterationCount = number(term); break;
            default: timingFunction(animation, term); break;
        }
    }

    private static boolean isTimingKeyword(String text) {
        return text != null && Arrays.asList("linear", "ease", "ease-in", "ease-out", "ease-in-out", "step-start",
                "step-end").contains(text.toLowerCase());
    }

    private static void timingFunction(CSSAnimationParam animation, Term term) {
        if ("steps".equals(term.function)) {
            animation.animationTimingFunction = CSSAnimationTimingFunctionEnumType.STEPS;
            animation.animationStepsNum = number(term.args.get(0));
        } else if ("cubic-bezier".equals(term.function)) {
            animation.animationTimingFunction = CSSAnimationTimingFunctionEnumType.CUBIC_BEZIER;
        } else if (isTimingKeyword(term.text)) {
            animation.animationTimingFunction = CSSAnimationTimingFunctionEnumType
                    .valueOf(term.text.toUpperCase().replace('-', '_'));
        }
    }

    private static void transforms(RuleCSSParameters p, List<Term> terms) {
        p.transforms = new ArrayList<CSSTransformParam>();
        for (Term term : terms) {
            if (term.function == null || term.args.isEmpty()) {
                continue;
            }
            CSSTransformParam transform = new CSSTransformParam();
            NumberExpression x = number(term.args.get(0));
            NumberExpression y = term.args.size() > 1 ? number(term.args.get(1)) : null;
            switch (term.function) {
                case "rotate": transform.transformType = CSSTransformEnumType.ROTATE; transform.rotate = x; break;
                case "scale":
                    transform.transformType = CSSTransformEnumType.SCALE;
                    transform.scaleX = x;
                    transform.scaleY = y != null ? y : x;
                    break;
                case "scalex": transform.transformType = CSSTransformEnumType.SCALE_X; transform.scaleX = x; break;
                case "scaley": transform.transformType = CSSTransformEnumType.SCALE_Y; transform.scaleY = x; break;
                case "translate":
                    transform.transformType = CSSTransformEnumType.TRANSLATE;
                    transform.translateX = x;
                    transform.translateY = y;
                    break;
                case "translatex": transform.transformType = CSSTransformEnumType.TRANSLATE_X; transform.translateX = x; break;
                case "translatey": transform.transformType = CSSTransformEnumType.TRANSLATE_Y; transform.translateY = x; break;
                case "translate3d":
                    transform.transformType = CSSTransformEnumType.TRANSLATE_3D;
                    transform.translate3dX = x;
                    transform.translate3dY = y;
                    break;
                case "skew":
                case "skewx":
                case "skewy": transform.transformType = CSSTransformEnumType.SKEW; break;
                default: continue;
            }
            p.transforms.add(transform);
        }
    }
}
