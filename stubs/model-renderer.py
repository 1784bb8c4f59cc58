#!/usr/bin/env python3
# Stand-in for a UPnP renderer of another model (none is installed here): re-publishes gmediarender's
# device description with the given model and friendly name and UUID (its URLBase points at
# gmediarender, whose services answer) and announces it with SSDP NOTIFY ssdp:alive every 2 s.
# Run inside ../shared/netns-run beside gmediarender:  model-renderer.py "StreamMagic 6" UUID
import http.server, re, socket, sys, threading, time, urllib.request
model, uuid = sys.argv[1], sys.argv[2]
src = 'http://10.77.0.2:49494/description.xml'
desc = urllib.request.urlopen(src).read().decode()
for tag, value in (('modelName', model), ('friendlyName', model), ('UDN', 'uuid:' + uuid)):
	desc = re.sub('<%s>.*?</%s>' % (tag, tag), '<%s>%s</%s>' % (tag, value, tag), desc)
desc = desc.replace('<device>', '<URLBase>http://10.77.0.2:49494/</URLBase><device>', 1).encode()

class Description(http.server.BaseHTTPRequestHandler):
	def do_GET(self):
		self.send_response(200)
		self.send_header('Content-Type', 'text/xml')
		self.send_header('Content-Length', str(len(desc)))
		self.end_headers()
		self.wfile.write(desc)

server = http.server.HTTPServer(('10.77.0.2', 0), Description)
threading.Thread(target=server.serve_forever, daemon=True).start()
notify = ('NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\n'
	'LOCATION: http://10.77.0.2:%d/description.xml\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\n'
	'SERVER: Linux UPnP/1.0 model-renderer/1.0\r\nUSN: uuid:%s::upnp:rootdevice\r\n\r\n') % (server.server_port, uuid)
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
while True:
	sock.sendto(notify.encode(), ('239.255.255.250', 1900))
	time.sleep(2)
