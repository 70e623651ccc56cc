-- XMPP server for the tests and for a run by hand: prosody on loopback, started by .ci/xmpp-server
-- from its run folder, which holds data/ and the log.
run_as_root = true
daemonize = false
pidfile = "prosody.pid"
data_path = "data"
certificates = "."
log = { info = "prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "legacyauth", "disco", "ping" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

VirtualHost "localhost"
