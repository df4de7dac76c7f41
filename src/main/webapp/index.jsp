<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<p>${iride2_id.codFiscale} ${iride2_id.nome} ${iride2_id.cognome} ${iride2_id.timestamp} ${iride2_id.livelloAutenticazione}</p>
</body>
</html>
