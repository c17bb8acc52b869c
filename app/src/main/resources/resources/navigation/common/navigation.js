// Page navigation of a zipped report: pageList.js gives pages[1..n]; the page shows in the "page" frame.
var current = 1;
function showPage(n) {
  if (n < 1 || n >= pages.length) return;
  current = n;
  document.getElementById('page').src = pages[n];
  var no = document.getElementById('pageNo');
  if (no) no.innerHTML = n + ' / ' + (pages.length - 1);
}
function showAnchor(page, id) {
  for (var i = 1; i < pages.length; i++) {
    if (pages[i] == page) { current = i; break; }
  }
  document.getElementById('page').src = page + '#' + id;
}
function toggleToc() {
  var toc = document.getElementById('toc');
  var index = document.getElementById('index');
  var showToc = toc.style.display == 'none';
  toc.style.display = showToc ? 'block' : 'none';
  index.style.display = showToc ? 'none' : 'block';
}
