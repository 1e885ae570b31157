'use strict';
// The page talks to the app only through the TuBasculaNative object that MainActivity registers.
const $ = id => document.getElementById(id);
const weighings = [];
let unit = 'kg';
let current = null;

function post(message) {
  if (window.TuBasculaNative) TuBasculaNative.postMessage(JSON.stringify(message));
  else $('status').textContent = 'Abre esta página desde la app Tu Báscula.';
}

if (window.TuBasculaNative) {
  // Every reply is the JSON that MainActivity.send writes: status, device, raw, kg, stable.
  TuBasculaNative.onmessage = event => {
    const reading = JSON.parse(event.data);
    // Status messages carry no weight, so they clear the current reading.
    current = reading.kg === null ? null : reading;
    $('status').textContent = reading.status;
    $('device').textContent = reading.device || '—';
    $('raw').textContent = current ? current.raw + ' ' + unit : '—';
    $('kg').textContent = current ? current.kg.toFixed(2) : '—';
    $('stable').textContent = current && current.stable ? 'Sí' : 'No';
  };
}

$('connect').onclick = () => {
  unit = $('unit').value;
  post({action: 'connect', address: $('address').value, unit});
};
$('stop').onclick = () => post({action: 'stop'});
$('qr').onclick = () => post({action: 'saveInstallationQr'});

const pad = n => String(n).padStart(2, '0');
const day = d => d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate());

$('record').onclick = () => {
  if (!current || !current.stable) {
    $('status').textContent = 'Espera a que el peso esté estable.';
    return;
  }
  const d = new Date();
  const row = [day(d) + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes()) + ':' + pad(d.getSeconds()),
    current.device, current.raw + ' ' + unit, current.kg.toFixed(2)];
  weighings.push(row);
  const tr = document.createElement('tr');
  for (const value of row) tr.appendChild(document.createElement('td')).textContent = value;
  $('weighings').appendChild(tr);
};

// Fields with a comma, quote or line break are quoted, their quotes doubled.
const field = value => /[",\r\n]/.test(value) ? '"' + value.replace(/"/g, '""') + '"' : value;

$('csv').onclick = () => {
  const lines = [['Fecha y hora', 'Báscula', 'Lectura', 'kg'], ...weighings];
  post({action: 'csv', name: 'pesajes-' + day(new Date()) + '.csv',
    content: lines.map(row => row.map(field).join(',')).join('\r\n') + '\r\n'});
};
