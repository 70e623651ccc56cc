// 列表页共用：搜索框按文字过滤列表条目
function show_srch() {
  $('#srch').show().find('input').focus();
}
$(function () {
  $('#srch input').on('input', function () {
    var k = $(this).val();
    $('#list .div').each(function () { $(this).toggle($(this).text().indexOf(k) >= 0); });
  });
});
