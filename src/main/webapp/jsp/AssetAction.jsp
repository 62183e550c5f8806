<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>AssetAction</title></head>
<body>
<h1>AssetAction</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
