// The prediction and correction rules of the keyboard's pages, on the shipped word list.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const Words = require('../../main/assets/www/words.js');

const words = Words.parse(fs.readFileSync(path.join(__dirname, '../../main/assets/www/words.txt'), 'utf8'));

test('predictions complete the unfinished word, most frequent first, keeping a capital', () => {
    assert.deepStrictEqual(Words.predict(words, 'I want th'), ['the', 'that', 'this', 'there', 'they']);
    assert.deepStrictEqual(Words.predict(words, 'Th'), ['The', 'That', 'This', 'There', 'They']);
    assert.deepStrictEqual(Words.predict(words, 'go to '), words.slice(0, 5));
    assert.deepStrictEqual(Words.predict(words, ''), words.slice(0, 5));
    assert.deepStrictEqual(Words.predict(words, 'xqzj'), []);
});

test('corrections are one edit away, most frequent first, and known words are right', () => {
    assert.ok(Words.isWord(words, 'house'));
    assert.ok(Words.isWord(words, 'House'));
    assert.ok(!Words.isWord(words, 'hosue'));
    assert.strictEqual(Words.corrections(words, 'hosue')[0], 'house');
    assert.strictEqual(Words.corrections(words, 'Wrold')[0], 'World');
    assert.ok(Words.corrections(words, 'thw').includes('the'));
    assert.ok(Words.corrections(words, 'helo').includes('hello'));
    assert.ok(Words.corrections(words, 'goood').includes('good'));
    assert.ok(Words.corrections(words, 'zzzzzzzz').length === 0);
    assert.ok(Words.corrections(words, 'thw').length <= 5);
});
