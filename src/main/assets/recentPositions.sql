select r.positionId, c.latitude, c.longitude, t.value
from {prefix}JourneyLeg l
join {prefix}PositionRecord r on r.id = l.endPosRecId
join {prefix}LatLongCoords c on c.pointId = r.positionId
left join {prefix}PositionTag t on t.positionId = r.positionId
order by r.dateTime desc, r.id desc
limit 50
