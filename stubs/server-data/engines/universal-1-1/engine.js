window.engine = {version: '1.0', play: function (scene) { document.body.textContent = scene; }};
