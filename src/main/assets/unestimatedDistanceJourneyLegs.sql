select l.id,
cast(strftime('%s', e.dateTime) as integer) - cast(strftime('%s', s.dateTime) as integer),
sc.latitude, sc.longitude, ec.latitude, ec.longitude
from {prefix}JourneyLeg l
join {prefix}PositionRecord s on s.id = l.startPosRecId
join {prefix}PositionRecord e on e.id = l.endPosRecId
join {prefix}LatLongCoords sc on sc.pointId = s.positionId
join {prefix}LatLongCoords ec on ec.pointId = e.positionId
where l.estimateDistanceFlag = 1
order by l.id
limit {limit}
