// Shared by the keyboard's pages. The keyboard adds two interfaces to them: Keyboard (JsMessager)
// and FullScreen (FullScreenJsInterface), the names in global_js_interface_name and
// fullscreen_js_interface_name.

var THEMES = {
    teal: '#00838F', pink: '#C2185B', purple: '#6A1B9A',
    orange: '#E65100', green: '#2E7D32', grey: '#455A64'
};

function themeColour() {
    return THEMES[Keyboard.GetTheme()] || THEMES.purple;
}

// Colours the bars of the page and sets its font.
function applyTheme(font) {
    var colour = themeColour();
    var bars = document.querySelectorAll('.bar');
    for (var i = 0; i < bars.length; i++) {
        bars[i].style.backgroundColor = colour;
    }
    document.body.style.fontFamily = font;
}

// Shows the text's words in the container, a span each, and returns the spans.
function showWords(container, text) {
    container.innerHTML = '';
    return (text || '').split(/\s+/).filter(function (word) { return word.length > 0; }).map(function (word) {
        var span = document.createElement('span');
        span.className = 'word';
        span.textContent = word;
        container.appendChild(span);
        container.appendChild(document.createTextNode(' '));
        return span;
    });
}
