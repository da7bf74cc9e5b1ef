// Page-side API of the native bridge, injected at document start into the till's origin only.
// Dalbelor.request(op, fields) sends {id, op, ...fields} and resolves with the reply's result,
// or rejects with its error; Dalbelor.on(event, listener) receives pushed events such as "scan".
(function () {
  var native = window.DalbelorNative;
  if (!native || window.Dalbelor) return;
  var next = 0, waiting = {}, listeners = {};
  native.onmessage = function (message) {
    var reply = JSON.parse(message.data);
    if (reply.event) {
      (listeners[reply.event] || []).forEach(function (listener) { listener(reply.data); });
      return;
    }
    var pending = waiting[reply.id];
    if (!pending) return;
    delete waiting[reply.id];
    if (reply.ok) pending.resolve(reply.result); else pending.reject(reply.error);
  };
  window.Dalbelor = {
    version: __DALBELOR_VERSION_JSON__,
    scanner: __DALBELOR_SCANNER__,
    request: function (op, fields) {
      var id = "r" + (++next);
      return new Promise(function (resolve, reject) {
        waiting[id] = { resolve: resolve, reject: reject };
        native.postMessage(JSON.stringify(Object.assign({ id: id, op: op }, fields || {})));
      });
    },
    on: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    }
  };
})();
