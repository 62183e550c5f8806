<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>dclicagreement</title></head>
<body>
<h1>dclicagreement</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
