delete from {prefix}LatLongCoords
where pointId in (select positionId from {prefix}PositionRecord where logId = {posLogId})
