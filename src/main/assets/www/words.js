// Word rules for the prediction bar and the dictionary page. The word list is words.txt, one word
// a line, most frequent first, so a word's index is its rank.
var Words = (function () {
    var MAX = 5;

    function parse(text) {
        return text.split(/\r?\n/).filter(function (word) { return word.length > 0; });
    }

    // Keeps a typed capital: "Th" completes to "The", not "the".
    function matchCase(typed, word) {
        if (typed.charAt(0) !== typed.charAt(0).toLowerCase()) {
            return word.charAt(0).toUpperCase() + word.slice(1);
        }
        return word;
    }

    // Up to five predictions for the text before the cursor: completions of its last, unfinished
    // word, most frequent first; after a space or separator, the most frequent words.
    function predict(words, text) {
        var partial = /[A-Za-z'-]+$/.exec(text);
        if (!partial) {
            return words.slice(0, MAX);
        }
        var typed = partial[0];
        var lower = typed.toLowerCase();
        var found = [];
        for (var i = 0; i < words.length && found.length < MAX; i++) {
            if (words[i].toLowerCase().indexOf(lower) === 0) {
                found.push(matchCase(typed, words[i]));
            }
        }
        return found;
    }

    function isWord(words, word) {
        return words.indexOf(word) >= 0 || words.indexOf(word.toLowerCase()) >= 0;
    }

    // Up to five close words for a misspelt one: one letter changed, added or removed, or two
    // neighbours swapped; most frequent first.
    function corrections(words, word) {
        var lower = word.toLowerCase();
        var letters = 'abcdefghijklmnopqrstuvwxyz';
        var edits = {};
        for (var i = 0; i <= lower.length; i++) {
            var head = lower.slice(0, i);
            var tail = lower.slice(i);
            if (tail) {
                edits[head + tail.slice(1)] = true;
            }
            if (tail.length > 1) {
                edits[head + tail.charAt(1) + tail.charAt(0) + tail.slice(2)] = true;
            }
            for (var j = 0; j < letters.length; j++) {
                edits[head + letters.charAt(j) + tail] = true;
                if (tail) {
                    edits[head + letters.charAt(j) + tail.slice(1)] = true;
                }
            }
        }
        delete edits[lower];
        var found = [];
        for (var k = 0; k < words.length && found.length < MAX; k++) {
            if (edits[words[k].toLowerCase()]) {
                found.push(matchCase(word, words[k]));
            }
        }
        return found;
    }

    // Reads the word list next to the page.
    function load(callback) {
        var request = new XMLHttpRequest();
        request.onload = function () { callback(parse(request.responseText)); };
        request.open('GET', 'words.txt');
        request.send();
    }

    return { parse: parse, predict: predict, isWord: isWord, corrections: corrections, load: load };
})();

if (typeof module !== 'undefined') {
    module.exports = Words;
}
