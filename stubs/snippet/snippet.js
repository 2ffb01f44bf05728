/*
 * Stand-in for the jQuery "snippet" highlighter plugin, which no package registry serves; only the
 * call that ViewSourceActivity.updateViewer makes is here:
 *   $(".code").snippet(language, {style: theme, transparent: bool, menu: bool, showNum: bool})
 * The highlighting itself is highlight.js (highlightjs/, copied into the assets by the build):
 * language is a highlight.js language name (html, css, javascript, xml), style names the
 * highlight.js theme to load, transparent keeps the page's own background and text colour, links
 * already inside the element stay clickable, and showNum numbers the lines. menu is not drawn.
 */
document.write('<script type="text/javascript" src="highlightjs/highlight.min.js"></script>');

(function ($) {
    function textNodes(root) {
        var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT), nodes = [], node;
        while ((node = walker.nextNode())) {
            nodes.push(node);
        }
        return nodes;
    }

    // [start, end, href] of each link's text, as offsets into the element's text
    function linkRanges(el) {
        var ranges = [], offset = 0;
        textNodes(el).forEach(function (node) {
            var a = node.parentNode.closest("a");
            if (a) {
                ranges.push([offset, offset + node.length, a.getAttribute("href")]);
            }
            offset += node.length;
        });
        return ranges;
    }

    // wraps the same stretches of text in links again once highlighting has split them up
    function relink(el, ranges) {
        var offset = 0;
        textNodes(el).forEach(function (node) {
            var start = offset;
            offset += node.length;
            ranges.filter(function (r) {
                return r[0] < offset && r[1] > start;
            }).reverse().forEach(function (r) {
                var from = Math.max(r[0], start) - start, to = Math.min(r[1], offset) - start;
                var piece = node.splitText(from), a = document.createElement("a");
                piece.splitText(to - from);
                a.setAttribute("href", r[2]);
                piece.parentNode.replaceChild(a, piece);
                a.appendChild(piece);
            });
        });
    }

    // one list item a line; tags left open at a line break are closed there and opened again
    function numberLines(html) {
        var open = [], lines = [""];
        html.replace(/<[^>]*>|\n|[^<\n]+/g, function (token) {
            if (token === "\n") {
                lines[lines.length - 1] += open.map(function (tag) {
                    return "</" + tag.match(/^<(\w+)/)[1] + ">";
                }).reverse().join("");
                lines.push(open.join(""));
                return "";
            }
            if (token.charAt(0) === "<") {
                if (token.charAt(1) === "/") {
                    open.pop();
                } else {
                    open.push(token);
                }
            }
            lines[lines.length - 1] += token;
            return "";
        });
        if (lines[lines.length - 1] === "") {
            lines.pop();
        }
        return '<ol class="snippet-num">' + lines.map(function (line) {
            return "<li>" + (line || " ") + "</li>";
        }).join("") + "</ol>";
    }

    $.fn.snippet = function (language, settings) {
        $("head").append('<link rel="stylesheet" type="text/css" href="highlightjs/styles/'
            + settings.style + '.min.css" />');
        return this.each(function () {
            var ranges = linkRanges(this);
            this.innerHTML = hljs.highlight(this.textContent,
                {language: hljs.getLanguage(language) ? language : "plaintext", ignoreIllegals: true}).value;
            relink(this, ranges);
            if (settings.showNum) {
                this.innerHTML = numberLines(this.innerHTML);
            }
            if (!settings.transparent) {
                $(this).addClass("hljs");
            }
            $(this).wrap('<div class="snippet-wrap"></div>');
        });
    };
})(jQuery);
