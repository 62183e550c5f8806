<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>ImportFromAd</title></head>
<body>
<h1>ImportFromAd</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
