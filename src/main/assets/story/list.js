// What the list pages in this folder share: text put into their HTML, and the check mode of the
// message lists (Java calls showCheck, clearCheck; each row has a checkbox holding its id).
function esc(s) {
    return String(s == null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function showCheck() {
    document.body.className = 'checking';
}

function clearCheck() {
    document.body.className = '';
    [].forEach.call(document.querySelectorAll('input'), function (c) { c.checked = false; });
}

// Takes the checked rows (element id prefix + id) off the page; gives their ids.
function takeChecked(prefix) {
    var ids = [];
    [].forEach.call(document.querySelectorAll('input:checked'), function (c) {
        ids.push(c.value);
        var el = document.getElementById(prefix + c.value);
        el.parentNode.removeChild(el);
    });
    return ids;
}

// The id of the row a tap hit outside check mode, or null.
function tappedId(e) {
    if (document.body.className === 'checking' || e.target.tagName === 'INPUT') {
        return null;
    }
    var el = e.target;
    while (el && el.getAttribute && !el.getAttribute('data-id')) {
        el = el.parentNode;
    }
    return el && el.getAttribute ? el.getAttribute('data-id') : null;
}
