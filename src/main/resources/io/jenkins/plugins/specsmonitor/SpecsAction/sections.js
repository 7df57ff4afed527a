// Loads each section of the Specs tab from its own route, so a slow probe delays only its own section.
document.addEventListener("DOMContentLoaded", function () {
  document.querySelectorAll(".specs-section").forEach(function (section) {
    fetch(section.dataset.url)
      .then(function (rsp) {
        return rsp.ok ? rsp.text() : Promise.reject(rsp.status);
      })
      .then(function (html) {
        section.innerHTML = html;
      })
      .catch(function () {
        section.textContent = "This section could not be loaded.";
      });
  });
});
