(function () {
    PinResolver.showHTML('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');
})();
