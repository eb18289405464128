-- Prosody config: stand-in for the app's backend chat server (XMPP).
-- Loopback only, no TLS, plain auth, in-band registration (the stub REST server registers users).
-- Data dir: env BELREREX_PROSODY_DATA (set by start.sh from its argument), else under /tmp.
data_path = ENV_BELREREX_PROSODY_DATA or "/tmp/belrerex-prosody/data"
pidfile = "/tmp/belrerex-prosody.pid"
daemonize = false
run_as_root = true
log = { info = "/tmp/belrerex-prosody.log" }
certificates = "/etc/prosody/certs"

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "posix" }
modules_disabled = { "s2s" }

allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "messaging.example"
