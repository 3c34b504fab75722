/*
 * Maps an action name to a parser that fills an NdAction.Entity from the action's raw argument
 * string, either as the entity URL or as named parameters. apply looks the name up in a lazily
 * built map. If the name is not found, it falls back to a parser that takes everything before the
 * first comma as the URL. Most parsers split the argument on commas and act only when the field
 * count matches exactly; otherwise they leave the entity untouched. Each stored field first passes
 * through UrlUtils.unquote.
 */
package com.lorvotor.trial.ndaction;

import android.text.TextUtils;

import com.solmevo.trial.util.UrlUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 动作解析器集合类
 *
 *
 */
public class ActionParsers {

    /**
     * action parser interface
     *
     */
    public interface ActionParser {
        /**
         * 解析
         *
         * @param entity entity for parser
         * @param raw raw data
         */
        void parse(NdAction.Entity entity, String raw);
    }

    /**
     * default parser
     * 只处理，不进行安全校验
     */
    private static final ActionParser defaultParser = new ActionParser() {
        @Override
        public void parse(NdAction.Entity entity, String raw) {
            // A comma at index 0 does not count as a separator: "a.html,x" gives url "a.html",
            // while ",x" keeps the whole string ",x".
            int end = raw.indexOf(',');
            if (end > 0) {
                entity.setUrl(raw.substring(0, end));
            } else {
                entity.setUrl(raw);
            }
        }
    };

    /**
     * NdByte parser
     */
    private static final ActionParser byteParser = new ActionParser() {

        @Override
        public void parse(NdAction.Entity entity, String raw) {
            if (!TextUtils.isEmpty(raw)) {
                String[] params = TextUtils.split(raw, ",");
                // Only a single field is accepted, so "a,b" splits into two fields and the URL
                // stays unset.
                if (params != null && params.length == 1) {
                    entity.setUrl(UrlUtils.unquote(params[0]));
                }
            }
        }

    };


    /**
     * ajax parser
     */
    private static final ActionParser ajaxParser = new ActionParser() {

        @Override
        public void parse(NdAction.Entity entity, String raw) {
            if (!TextUtils.isEmpty(raw)) {
                // The whole argument, commas included, becomes the URL.
                entity.setUrl(UrlUtils.unquote(raw));
            }
        }

    };

    /**
     * do parser
     */
    private static final ActionParser doParser = new ActionParser() {

        @Override
        public void parse(NdAction.Entity entity, String raw) {
            String[] params = TextUtils.split(raw, ",");
            // Needs exactly two fields, url then type: "p,1" sets url=p and type=1, and any other
            // count sets nothing.
            if (params != null && params.length == 2) {
                entity.setParameter("url", UrlUtils.unquote(params[0]));
                entity.setParameter("type", UrlUtils.unquote(params[1]));
            }
        }
    };


    /**
     * go parser
     */
    private static final ActionParser goParser = new ActionParser() {

        @Override
        public void parse(NdAction.Entity entity, String raw) {
            String[] params = TextUtils.split(raw, ",");
            // Same two-field rule as doParser, except the first field is stored as id.
            if (params != null && params.length == 2) {
                entity.setParameter("id", UrlUtils.unquote(params[0]));
                entity.setParameter("type", UrlUtils.unquote(params[1]));
            }
        }
    };


    /**
     * search parser
     */
    private static final ActionParser searchParser = new ActionParser() {

        @Override
        public void parse(NdAction.Entity entity, String raw) {
            if (!TextUtils.isEmpty(raw)) {
                String keyword;
                try {
                    // The single-argument decode uses the platform default charset and also turns
                    // '+' into a space. A malformed escape such as "50%" throws
                    // IllegalArgumentException, so the raw text is kept instead.
                    keyword = URLDecoder.decode(raw);
                } catch (IllegalArgumentException e) {
                    keyword = raw;
                }
                entity.setParameter("keyword", UrlUtils.unquote(keyword));
            }
        }
    };


    /**
     * aspx parser
     */
    private static final ActionParser aspxParser = new ActionParser() {

        @Override
        public void parse(NdAction.Entity entity, String raw) {
            if (!TextUtils.isEmpty(raw)) {
                // Unlike ajaxParser, this stores the value in the url parameter rather than in the
                // entity URL.
                entity.setParameter("url", UrlUtils.unquote(raw));
            }
        }
    };


    /**
     * share parser
     */
    private static final ActionParser shareParser = new ActionParser() {

        @Override
        public void parse(NdAction.Entity entity, String raw) {

            String[] params = TextUtils.split(raw, ",");
            // Needs exactly five fields in the order type, title, description, image, url. Title
            // and description are also URL-decoded after unquoting. The description key is spelled
            // decription, and ShareXAction reads it back under that same name.
            if (params != null && params.length == 5) {
                entity.setParameter("type", UrlUtils.unquote(params[0]));
                entity.setParameter("title", URLDecoder.decode(UrlUtils.unquote(params[1])));
                entity.setParameter("decription", URLDecoder.decode(UrlUtils.unquote(params[2])));
                entity.setParameter("image", UrlUtils.unquote(params[3]));
                entity.setParameter("url", UrlUtils.unquote(params[4]));
            }
        }
    };


    public static void apply(NdAction.Entity entity, String action, String raw) {
        // Names are matched case-sensitively, so an unregistered or differently cased action falls
        // through to defaultParser.
        ActionParser parser = getParsers().get(action);
        if (parser == null) {
            parser = defaultParser;
        }
        parser.parse(entity, raw);
    }

    /**
     * ActionParser 集合
     */
    private static volatile Map<String, ActionParser> parsers;

    private static Map<String, ActionParser> getParsers() {
        // Double-checked lazy initialisation: the map is built once under the class lock, and each
        // later call returns that same instance.
        if (parsers == null) {
            synchronized (ActionParsers.class) {
                if (parsers == null) {
                    parsers = new HashMap<>();
                    parsers.put("byte", byteParser);
                    parsers.put("ajax", ajaxParser);
                    parsers.put("do", doParser);
                    parsers.put("go", goParser);
                    parsers.put("search", searchParser);
                    parsers.put("aspx", aspxParser);
                    parsers.put("share", shareParser);
                }
            }
        }
        return parsers;
    }

}
